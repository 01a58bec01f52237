/*
 * Wraps five kinds of task spec in separate subtypes, so an exhaustive when over a task must
 * handle each kind.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator

/**
 * Task specifications
 */
sealed interface PinterestTaskSpec {
    /**
     * Two wrappers are equal when their wrapped specs are equal.
     */
    data class Board(val spec: BoardTaskSpec) : PinterestTaskSpec
    data class User(val spec: UserTaskSpec) : PinterestTaskSpec
    data class Pin(val spec: PinTaskSpec) : PinterestTaskSpec
    data class Section(val spec: SectionTaskSpec) : PinterestTaskSpec
    data class Search(val spec: SearchTaskSpec) : PinterestTaskSpec
}

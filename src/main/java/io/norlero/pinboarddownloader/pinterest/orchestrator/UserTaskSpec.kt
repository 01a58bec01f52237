/*
 * Sealed choice of user task: a set of board ids, created pins, or a full clone.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator

sealed interface UserTaskSpec {
    data class SelectBoards(val boardIds: Set<String>) : UserTaskSpec
    data object CreatedPins : UserTaskSpec
    data object FullClone : UserTaskSpec
}

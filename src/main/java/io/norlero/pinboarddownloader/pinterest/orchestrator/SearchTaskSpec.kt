/*
 * A sealed choice between a pins search and a boards search limited to the given board ids.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator

sealed interface SearchTaskSpec {
    data object Pins : SearchTaskSpec

    data class Boards(val boardIds: Set<String>) : SearchTaskSpec
}

/*
 * Describes a board job: clone keeping structure, clone flattened, or download only the chosen
 * section IDs.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator

sealed interface BoardTaskSpec {
    data object CloneStructured : BoardTaskSpec
    data object CloneFlattened : BoardTaskSpec
    data class DownloadSpecificSections(val sectionIds: Set<String>) : BoardTaskSpec
}

package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

/**
 * Progress stage of a Clone Board run, so the UI can say which phase is in progress.
 */
internal sealed interface CloneBoardStage {
    /** Opening the source board. */
    data object Opening : CloneBoardStage

    /** Reading the board's sections. */
    data object DiscoveringSections : CloneBoardStage

    /** Harvesting the pins that belong to the board itself. */
    data object HarvestingOwnPins : CloneBoardStage

    /** Harvesting from one specific section, out of [sectionTotal] sections. */
    data class HarvestingSection(
        val sectionIndex: Int,
        val sectionTotal: Int,
        val sectionSlug: String,
    ) : CloneBoardStage
}

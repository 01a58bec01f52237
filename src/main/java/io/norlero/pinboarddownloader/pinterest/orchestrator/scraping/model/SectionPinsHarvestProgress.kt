package io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model

/** Progress for the SectionPins step: which section, how many of its pins discovered so far. */
data class SectionPinsHarvestProgress(
	val sectionName: String?,
	val pinsDiscovered: Int,
)

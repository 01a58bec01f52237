/*
 * Progress snapshot holding the count of pins discovered so far in a harvest.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model

data class PinsHarvestProgress(
	val pinsDiscovered: Int,
)

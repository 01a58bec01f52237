/*
 * Progress snapshot holding the running count of boards found during discovery.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model

data class BoardsDiscoveryProgress(
	val boardsFound: Int,
)

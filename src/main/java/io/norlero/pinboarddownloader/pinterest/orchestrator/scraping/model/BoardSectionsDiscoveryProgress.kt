/*
 * Progress snapshot: sections found so far and own-pins requests stashed.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model

data class BoardSectionsDiscoveryProgress(
	val sectionsFound: Int,
	val stashedOwnPinsRequests: Int,
)

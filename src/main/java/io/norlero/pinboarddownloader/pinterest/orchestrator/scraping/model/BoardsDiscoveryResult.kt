/*
 * Holds the boards returned by discoverSearchBoards or discoverUserBoards.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model

import io.norlero.pinboarddownloader.data_models.Board

data class BoardsDiscoveryResult(
	val boards: List<Board>,
)

package io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model

import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.pinterest.orchestrator.StashedOkHttpRequest

/**
 * Result of sections discovery. [stashedOwnPins] are the captured OkHttp requests
 * for the board's own pins.
 */
data class BoardSectionsDiscoveryResult(
	val sections: List<Section>,
	val stashedOwnPins: List<StashedOkHttpRequest>,
)

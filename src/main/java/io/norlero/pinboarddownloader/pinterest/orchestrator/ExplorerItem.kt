package io.norlero.pinboarddownloader.pinterest.orchestrator

import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest

/**
 * ExplorerItem.kt
 * Elemento selezionabile dell'Explorer (post-discovery).
 */
data class ExplorerItem(
    val pin: Pin,
    val requests: List<DownloadRequest>
)

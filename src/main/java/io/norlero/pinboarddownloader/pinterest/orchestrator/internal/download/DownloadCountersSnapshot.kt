package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.download

/** Point-in-time values of the download counters. */
internal data class DownloadCountersSnapshot(
    val queuedTotal: Int,
    val completed: Int,
    val failed: Int,
)

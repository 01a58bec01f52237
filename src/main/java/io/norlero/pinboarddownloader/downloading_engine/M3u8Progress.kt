package io.norlero.pinboarddownloader.downloading_engine

import kotlinx.coroutines.CancellationException

/**
 * totalBytes comes before downloadedBytes here, the reverse of the direct variants.
 */
internal suspend fun DownloadEngine.emitM3u8Progress(
    request: DownloadRequest,
    totalBytes: Long,
    downloadedBytes: Long,
    emit: suspend (DownloadEvent) -> Unit
) {
    // Errors from emit are dropped, cancellation is passed on; zero or negative totals pass
    // through unchanged.
    runCatching {
        emit(
            DownloadEvent.ItemProgress(
                request = request,
                downloadedBytes = downloadedBytes,
                totalBytes = totalBytes
            )
        )
    }.onFailure { if (it is CancellationException) throw it }
}

package io.norlero.pinboarddownloader.downloading_engine

import kotlinx.coroutines.CancellationException

internal suspend fun DownloadEngine.emitDirectProgress(
    request: DownloadRequest,
    downloadedBytes: Long,
    totalBytes: Long,
    emit: suspend (DownloadEvent) -> Unit
) {
    // Any failure thrown by emit is swallowed, so a failed progress report never reaches the
    // caller; cancellation, of the download or by the collector, is passed on.
    runCatching {
        emit(
            DownloadEvent.ItemProgress(
                request = request,
                downloadedBytes = downloadedBytes,
                // a non-positive content length means the total is unknown
                totalBytes = totalBytes.takeIf { it > 0 }
            )
        )
    }.onFailure { if (it is CancellationException) throw it }
}

/*
 * Models download notifications as a sealed hierarchy, so a when over DownloadEvent can cover
 * per-item start, progress, completion, failure and queue counts exhaustively.
 */
package io.norlero.pinboarddownloader.downloading_engine

sealed class DownloadEvent {
    data class ItemStarted(val request: DownloadRequest) : DownloadEvent()
    /**
     * totalBytes is nullable, so readers must handle progress without a known total.
     */
    data class ItemProgress(
        val request: DownloadRequest,
        val downloadedBytes: Long,
        val totalBytes: Long?
    ) : DownloadEvent()
    data class ItemCompleted(val result: DownloadResult) : DownloadEvent()
    data class ItemFailed(val result: DownloadResult) : DownloadEvent()
    data class QueueProgress(
        val completed: Int,
        val total: Int?,
        val inProgress: Int
    ) : DownloadEvent()
}

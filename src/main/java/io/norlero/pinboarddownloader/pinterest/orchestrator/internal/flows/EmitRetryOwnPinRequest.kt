/*
 * Hands a pin and its DownloadRequest to the pipeline through emitDownloadRequestToPipeline,
 * attaching a RetryOwnPinCountCallback that writes a reported count into lastDownloadsQueued.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.download.DownloadPipeline
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun PinterestJobOrchestratorImpl.emitRetryOwnPinRequest(
    pipeline: DownloadPipeline,
    ownPinsRequiresFg: Boolean,
    lastDownloadsQueued: AtomicInteger,
    pin: Pin,
    request: DownloadRequest,
) {
    // The callback wraps the caller's AtomicInteger directly, so any count it receives is visible
    // to whoever holds that counter.
    emitDownloadRequestToPipeline(
        pipeline,
        ownPinsRequiresFg,
        pin,
        request,
        RetryOwnPinCountCallback(lastDownloadsQueued),
    )
}

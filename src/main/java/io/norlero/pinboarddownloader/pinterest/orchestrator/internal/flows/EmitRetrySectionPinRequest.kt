/*
 * Sends a pin's DownloadRequest to the pipeline through the orchestrator's shared emit routine,
 * pairing it with a RetrySectionPinCountCallback over the caller's lastDownloadsQueued counter.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.download.DownloadPipeline
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun PinterestJobOrchestratorImpl.emitRetrySectionPinRequest(
    pipeline: DownloadPipeline,
    secRequiresFg: Boolean,
    lastDownloadsQueued: AtomicInteger,
    pin: Pin,
    request: DownloadRequest,
) {
    // secRequiresFg goes through as the foreground flag, and the counter is shared rather than
    // copied into the callback.
    emitDownloadRequestToPipeline(
        pipeline,
        secRequiresFg,
        pin,
        request,
        RetrySectionPinCountCallback(lastDownloadsQueued),
    )
}

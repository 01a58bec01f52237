/*
 * Forwards one pin's download request to the pipeline through the orchestrator's shared emit
 * routine, with a callback that stores a reported count in the caller's counter.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.download.DownloadPipeline
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun PinterestJobOrchestratorImpl.emitOwnPinRequest(
    pipeline: DownloadPipeline,
    ownPinsRequiresFg: Boolean,
    lastDownloadsQueued: AtomicInteger,
    pin: Pin,
    request: DownloadRequest,
) {
    // Each call wraps the same AtomicInteger in a new callback, and the foreground flag is passed
    // through unchanged.
    emitDownloadRequestToPipeline(
        pipeline,
        ownPinsRequiresFg,
        pin,
        request,
        EmitOwnPinRequestCountCallback(lastDownloadsQueued),
    )
}

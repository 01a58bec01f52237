/*
 * Passes one pin and its download request to the given pipeline through the orchestrator, letting
 * the caller choose the boolean flag through secRequiresFg instead of having it fixed.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.download.DownloadPipeline

internal suspend fun emitSearchBoardsPinRetry(
    impl: PinterestJobOrchestratorImpl,
    pipeline: DownloadPipeline,
    secRequiresFg: Boolean,
    pin: Pin,
    request: DownloadRequest
) {
    // secRequiresFg goes straight through unchanged, and it is the only argument that differs from
    // the plain and fallback variants.
    impl.emitDownloadRequestToPipeline(
        pipeline,
        secRequiresFg,
        pin,
        request,
        // The Int callback is not needed here
        { _: Int -> }
    )
}

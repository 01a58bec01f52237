/*
 * Makes the same orchestrator call with the same arguments as emitSearchBoardsPin, handing one pin
 * and its request to the given pipeline.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.download.DownloadPipeline

internal suspend fun emitSearchBoardsPinRetryFallback(
    impl: PinterestJobOrchestratorImpl,
    pipeline: DownloadPipeline,
    pin: Pin,
    request: DownloadRequest
) {
    // Unlike the retry variant, this function fixes the flag to true rather than taking it from
    // the caller.
    impl.emitDownloadRequestToPipeline(
        pipeline,
        true,
        pin,
        request,
        // The Int callback is not needed here
        { _: Int -> }
    )
}

/*
 * Passes one pin and its download request to the given pipeline through the orchestrator, so the
 * search-boards caller needs no flag or callback of its own.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.download.DownloadPipeline

internal suspend fun emitSearchBoardsPin(
    impl: PinterestJobOrchestratorImpl,
    pipeline: DownloadPipeline,
    pin: Pin,
    request: DownloadRequest
) {
    // The true here fills the same argument slot that the retry variant fills from its
    // secRequiresFg parameter.
    impl.emitDownloadRequestToPipeline(
        pipeline,
        true,
        pin,
        request,
        // The Int callback is not needed here
        { _: Int -> }
    )
}

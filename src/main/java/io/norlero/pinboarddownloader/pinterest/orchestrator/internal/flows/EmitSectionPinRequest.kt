/*
 * Passes one pin's DownloadRequest to the pipeline through emitDownloadRequestToPipeline, with a
 * SectionPinCountCallback that stores a reported count in lastDownloadsQueued.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.download.DownloadPipeline
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun PinterestJobOrchestratorImpl.emitSectionPinRequest(
    pipeline: DownloadPipeline,
    sectionPinsRequiresFg: Boolean,
    lastDownloadsQueued: AtomicInteger,
    pin: Pin,
    request: DownloadRequest,
) {
    // sectionPinsRequiresFg is forwarded as is, and a new callback is built on each call around
    // the same AtomicInteger.
    emitDownloadRequestToPipeline(
        pipeline,
        sectionPinsRequiresFg,
        pin,
        request,
        SectionPinCountCallback(lastDownloadsQueued),
    )
}

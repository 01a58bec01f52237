/*
 * Wraps the orchestrator's pipeline emission as a suspend function of a pin and its request, so it
 * can be passed wherever that function type is expected.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.download.DownloadPipeline

/**
 * Retry pass: hands each pin's download request straight to the pipeline, ignoring progress
 * callbacks.
 */
internal class RetryPassEmitter(
  private val impl: PinterestJobOrchestratorImpl,
  private val pipeline: DownloadPipeline,
  private val secRequiresFg: Boolean,
) : suspend (Pin, DownloadRequest) -> Unit {
  override suspend fun invoke(pin: Pin, request: DownloadRequest) {
    // Each call forwards the same pipeline and secRequiresFg fixed at construction; only the pin
    // and request vary.
    impl.emitDownloadRequestToPipeline(pipeline, secRequiresFg, pin, request) { _ -> }
  }
}

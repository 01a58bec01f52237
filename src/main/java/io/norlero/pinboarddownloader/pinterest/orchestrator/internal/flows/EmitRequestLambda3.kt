package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.download.DownloadPipeline

/**
 * Forwards each pin and its download request to the user flow's `emitReq` step.
 */
internal class EmitRequestLambda3(
  private val impl: PinterestJobOrchestratorImpl,
  private val pipeline: DownloadPipeline,
) : suspend (Pin, DownloadRequest) -> Unit {
  /**
   * Same body as EmitRequestLambda1. Both route through invokeSuspendEmitReq, so changes to the
   * emit step belong there.
   */
  override suspend fun invoke(
    pin: Pin,
    request: DownloadRequest,
  ): Unit = UserFlowRunUserFlow3.invokeSuspendEmitReq(impl, pipeline, pin, request)
}

/*
 * Runs the pin-page stage of a job after the page has been opened and inspected. It switches the
 * mode to READY and suspends until an execution spec arrives through awaitingExecution. It then
 * runs one download pipeline for the chosen pin task. The base path is cleaned once and either
 * used directly or turned into a subfolder by PathDecider. Each branch forwards emitted downloads
 * into the pipeline and records the discovered-pin count in _progress.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.pinterest.orchestrator.JobMode
import io.norlero.pinboarddownloader.pinterest.orchestrator.PinTaskSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.PinterestTaskSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.contracts.OpenAndInspectResults
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl
import io.norlero.pinboarddownloader.pinterest.utils.PathDecider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.update
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal suspend fun PinterestJobOrchestratorImpl.runPinFlow(opened: OpenAndInspectResults) {
    // A fresh deferred is assigned before the mode becomes READY, so anything that completes it
    // after seeing READY reaches this instance rather than an earlier one.
    awaitingExecution = CompletableDeferred()
    requiresForegroundNow.value = false
    setMode(JobMode.READY)

    val spec = awaitingExecution!!.await()
    // Whitespace is trimmed first, then any leading or trailing slashes and backslashes, so "
    // /pins/cats/ " becomes "pins/cats".
    val cleanBase = spec.basePath.trim().trim('/', '\\')
    val options = spec.options

    // Any task other than PinterestTaskSpec.Pin throws IllegalStateException through error(),
    // which ends the flow before any download starts.
    val pinTask = when (val t = spec.task) {
        is PinterestTaskSpec.Pin -> t.spec
        else -> error("PIN page expects a PIN task (got: ${t::class.simpleName})")
    }

    val entity = opened.infoEntity as? Pin
    // Fall back to the second non-blank path segment of the final URL
    val pinId = entity?.id
        ?: opened.finalUrl.toHttpUrlOrNull()?.pathSegments?.filter { it.isNotBlank() }?.getOrNull(1)
        ?: "unknown"

    // Only the harvest tasks need the foreground. The single-pin task emits with
    // requiresForeground = false, and the harvests with requiresForeground = true.
    runDownloadPipelineExecution(requiresForeground = pinTask !is PinTaskSpec.This) { pipeline ->
        when (pinTask) {

            is PinTaskSpec.This -> {
                requiresForegroundNow.value = false
                // The returned anchor count is written to pinsDiscovered once, after the call
                // finishes, rather than through a progress callback.
                val anchorsCount = dispatcher.downloadPinThis(
                    pinId = pinId,
                    seedPin = entity,
                    pinFinalUrl = opened.finalUrl,
                    ssrFindings = opened.ssrFindings,
                    options = options,
                    outputRelativePath = cleanBase,
                    emitDownload = { pin, request ->
                        emitDownloadRequestToPipeline(
                            pipeline = pipeline,
                            requiresForeground = false,
                            pin = pin,
                            req = request
                        ) { }
                    }
                )
                _progress.update {
                    it.copy(pinsDiscovered = anchorsCount)
                }
            }

            is PinTaskSpec.RelatedPins -> {
                requiresForegroundNow.value = true
                // Related pins go into a folder derived from the cleaned base rather than the base
                // itself. The trailing lambda overwrites pinsDiscovered with each total it is
                // given.
                val folder = PathDecider.folderForPinRelated(cleanBase)
                dispatcher.harvestPinRelatedPins(
                    pinId = pinId,
                    pinFinalUrl = opened.finalUrl,
                    ssrFindings = opened.ssrFindings,
                    options = options,
                    outputRelativePath = folder,
                    emitDownload = { pin, request ->
                        emitDownloadRequestToPipeline(
                            pipeline = pipeline,
                            requiresForeground = true,
                            pin = pin,
                            req = request
                        ) { }
                    }
                ) { p -> _progress.update { it.copy(pinsDiscovered = p.pinsDiscovered) } }
            }

            is PinTaskSpec.VisualPins -> {
                requiresForegroundNow.value = true
                val folder = PathDecider.folderForPinVisual(cleanBase)
                // Unlike the related-pins harvest, this call gets no SSR findings, only the final
                // URL and the pin id.
                dispatcher.harvestPinVisualPins(
                    pinFinalUrl = opened.finalUrl,
                    pinId = pinId,
                    options = options,
                    outputRelativePath = folder,
                    emitDownload = { pin, request ->
                        emitDownloadRequestToPipeline(
                            pipeline = pipeline,
                            requiresForeground = true,
                            pin = pin,
                            req = request
                        ) { }
                    }
                ) { p -> _progress.update { it.copy(pinsDiscovered = p.pinsDiscovered) } }
            }
        }
    }
}

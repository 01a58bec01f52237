/*
 * Runs the search-pins job: it installs a new awaiting deferred, marks the orchestrator READY, and
 * suspends until a spec arrives. It then requires a Pins search task and streams harvested pins
 * into a foreground download pipeline while updating the discovered-pin count.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import io.norlero.pinboarddownloader.pinterest.orchestrator.JobMode
import io.norlero.pinboarddownloader.pinterest.orchestrator.PinterestTaskSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.SearchTaskSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.contracts.OpenAndInspectResults
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.update

internal suspend fun PinterestJobOrchestratorImpl.runSearchPinsFlow(opened: OpenAndInspectResults) {
    // The deferred is created before the mode switches to READY.
    awaitingExecution = CompletableDeferred()
    requiresForegroundNow.value = false
    setMode(JobMode.READY)
    // Suspends until the deferred is completed elsewhere with the execution spec.
    val spec = awaitingExecution!!.await()
    // Whitespace is trimmed first, then the slashes, so " /a/b/ " becomes "a/b".
    val basePath = spec.basePath.trim().trim('/', '\\')
    val options = spec.options
    val task = spec.task

    // Any other task kind throws IllegalStateException.
    check(task is PinterestTaskSpec.Search) {
        "SEARCH_PINS expects a SEARCH task (got: ${task::class.simpleName})"
    }

    when (val searchSpec = task.spec) {
        is SearchTaskSpec.Pins -> {
            // Each pin is queued as it is harvested, and queued counts are ignored here.
            runDownloadPipelineExecution(
                requiresForeground = true,
            ) { pipeline ->
                dispatcher.harvestSearchPins(
                    ssrFindings = opened.ssrFindings,
                    options = options,
                    outputRelativePath = basePath,
                    emitDownload = { pin, request ->
                        emitDownloadRequestToPipeline(
                            pipeline = pipeline,
                            requiresForeground = true,
                            pin = pin,
                            req = request,
                            onQueuedCount = { _ -> },
                        )
                    },
                    onProgress = { p ->
                        _progress.update { it.copy(pinsDiscovered = p.pinsDiscovered) }
                    },
                )
            }
        }

        else -> error("Unsupported SEARCH task for SEARCH_PINS: ${searchSpec::class.simpleName}")
    }
}

/*
 * Runs one board job as an extension on the orchestrator, from section discovery to download.
 * Discovery reports its count as it goes and checks a stop flag. The found sections are then
 * published, the mode switches to READY, and the flow suspends until awaitingExecution is
 * completed with a confirm that carries the task, base path and options. The confirmed board spec
 * picks one of three dispatcher downloads, each run inside runDownloadPipelineExecution with the
 * same discovered sections, stashed own-pin requests, retry guardrail and retry state. The
 * foreground flag is set for each phase and cleared before markRunEnded.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.FUNCTIONAL_TYPE
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.orchestrator.BoardTaskSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.JobMode
import io.norlero.pinboarddownloader.pinterest.orchestrator.PinterestTaskSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.RetryState
import io.norlero.pinboarddownloader.pinterest.orchestrator.StashedOkHttpRequest
import io.norlero.pinboarddownloader.pinterest.orchestrator.contracts.OpenAndInspectResults
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.retry.RetryGuardrail
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred

@Suppress("LongMethod")
internal suspend fun PinterestJobOrchestratorImpl.runBoardFlow(opened: OpenAndInspectResults, retryState: RetryState) {
    // If infoEntity is not a Board, this is null, and null is passed on to every dispatcher call.
    val board = opened.infoEntity as? Board
    val sections = ArrayList<Section>()
    var stashedOwnPins: List<StashedOkHttpRequest> = emptyList()

    // ── Discovery ────────────────────────────────────────────────────────────
    requiresForegroundNow.value = dispatcher.requiresForeground(FUNCTIONAL_TYPE.BOARD_SECTIONS)
    setMode(JobMode.DISCOVERING)
    // Resets the visible count so the discovery progress callbacks start from zero.
    setDiscoveryCount(0)

    // shouldStop reads stopDiscoveryRequested each time it is asked, so a stop request ends
    // discovery with whatever the dispatcher has returned so far.
    val discoveryResult =
        dispatcher.discoverBoardSections(
            boardInfo = board,
            ssrFindings = opened.ssrFindings,
            onProgress = { progress -> setDiscoveryCount(progress.sectionsFound) },
            shouldStop = { stopDiscoveryRequested.get() },
        )
    sections.clear()
    sections.addAll(discoveryResult.sections)
    // Own-pin requests captured during discovery are kept here and handed to the download so it
    // can use them.
    stashedOwnPins = discoveryResult.stashedOwnPins

    // ── READY — wait for execution confirm ───────────────────────────────────
    awaitingExecution = CompletableDeferred()
    // Waiting for the confirm does not need the foreground, whatever discovery required.
    requiresForegroundNow.value = false
    // Publishes a copy, so the local list and the published one stay separate.
    setDiscoveredSections(sections.toList())
    setDiscoveryCount(sections.size)
    setMode(JobMode.READY)
    // The deferred is created before the mode becomes READY, so a confirm sent in response to
    // READY has something to complete. The flow stays suspended here until that happens.
    val boardExecutionConfirm = awaitingExecution!!.await()
    // Whitespace is trimmed first, then slashes and backslashes at both ends, so " /Pins/Art/ "
    // becomes "Pins/Art".
    val cleanBase = boardExecutionConfirm.basePath.trim().trim('/', '\\')

    // Any task that is not a Board throws IllegalStateException here, which ends the flow before
    // any download starts.
    val boardTask =
        (boardExecutionConfirm.task as? PinterestTaskSpec.Board)
            ?: error("v1 supports BOARD tasks only (got: ${boardExecutionConfirm.task::class.simpleName})")

    val boardSpec = boardTask.spec
    when (boardSpec) {
        is BoardTaskSpec.CloneStructured, is BoardTaskSpec.CloneFlattened -> {
            Unit
        }

        is BoardTaskSpec.DownloadSpecificSections -> {
            Unit
        }
    }

    // ── download (streaming) ─────────────────────────────────────────────────
    // Re-evaluate foreground need: only BOARD_OWN_PINS matters for execution.
    val requiresForeground = dispatcher.requiresForeground(FUNCTIONAL_TYPE.BOARD_OWN_PINS)
    requiresForegroundNow.value = requiresForeground
    // Each callback adds its newPins delta to a running total and stores that total. For example,
    // deltas of 5 then 3 set ownPinsHarvested to 5, then 8. The atomic add keeps the totals exact
    // if callbacks overlap.
    val boardPinCount = AtomicInteger(0)
    val sectionPinCount = AtomicInteger(0)

    val boardExecDownloadOptions: PinterestDownloadOptions = boardExecutionConfirm.options
    // A single guardrail instance serves the whole download, whichever branch runs.
    val retryGuardrail = RetryGuardrail()
    runDownloadPipelineExecution(requiresForeground) { pipeline ->
        when (boardSpec) {
            is BoardTaskSpec.CloneStructured -> {
                // All three branches pass the same inputs, though each dispatcher method names its
                // parameters differently.
                dispatcher.runCloneDownload(
                    spec = boardSpec,
                    board = board,
                    ssrFindings = opened.ssrFindings,
                    basePath = cleanBase,
                    stashedOwnPins = stashedOwnPins,
                    discoveredSections = sections.toList(),
                    options = boardExecDownloadOptions,
                    retryGuardrail = retryGuardrail,
                    retryState = retryState,
                    pipeline = pipeline,
                    onPinsProgress = { progress ->
                        ownPinsHarvested = boardPinCount.addAndGet(progress.newPins)
                    },
                    onSectionPinsProgress = { progress ->
                        sectionPinsHarvested = sectionPinCount.addAndGet(progress.newPins)
                    },
                )
            }

            is BoardTaskSpec.CloneFlattened -> {
                dispatcher.runFlattenedCloneDownload(
                    boardTaskSpec = boardSpec,
                    board = board,
                    ssrFindings = opened.ssrFindings,
                    basePath = cleanBase,
                    stashedOwnPins = stashedOwnPins,
                    discoveredSections = sections.toList(),
                    baseDownloadOptions = boardExecDownloadOptions,
                    retryGuardrail = retryGuardrail,
                    retryState = retryState,
                    pipeline = pipeline,
                    onPinsProgress = { progress ->
                        ownPinsHarvested = boardPinCount.addAndGet(progress.newPins)
                    },
                    onSectionPinsProgress = { progress ->
                        sectionPinsHarvested = sectionPinCount.addAndGet(progress.newPins)
                    },
                )
            }

            is BoardTaskSpec.DownloadSpecificSections -> {
                dispatcher.runSpecificSectionsDownload(
                    task = boardSpec,
                    board = board,
                    ssrFindings = opened.ssrFindings,
                    basePath = cleanBase,
                    stashedOwnPins = stashedOwnPins,
                    discoveredSections = sections.toList(),
                    downloadOptions = boardExecDownloadOptions,
                    retryGuardrail = retryGuardrail,
                    retryState = retryState,
                    pipeline = pipeline,
                    onPinsProgress = { progress ->
                        ownPinsHarvested = boardPinCount.addAndGet(progress.newPins)
                    },
                    onSectionPinsProgress = { progress ->
                        sectionPinsHarvested = sectionPinCount.addAndGet(progress.newPins)
                    },
                )
            }
        }
    }

    // Reached only if the pipeline returns normally. An exception skips both the foreground reset
    // and markRunEnded.
    requiresForegroundNow.value = false
    markRunEnded()
}

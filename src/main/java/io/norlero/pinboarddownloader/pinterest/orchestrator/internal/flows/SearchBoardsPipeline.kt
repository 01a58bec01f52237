/*
 * Clones each selected board through the orchestrator, hands every pin it finds to the download
 * pipeline, and then retries boards that failed. Before each board the loop waits on the gate.
 * Cancellation and offline-too-long errors leave the function, expected skips are only logged, and
 * retryable failures go into the shared retry stash and count against a guardrail. After the loop,
 * one automatic retry pass runs. The function then keeps waiting for manual retry requests until
 * the stash is empty. Progress callbacks copy pinsDiscovered into the orchestrator's progress
 * state.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import android.os.SystemClock

import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.FUNCTIONAL_TYPE
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.orchestrator.RetryState
import io.norlero.pinboarddownloader.pinterest.orchestrator.RetryWorkItem
import io.norlero.pinboarddownloader.pinterest.orchestrator.contracts.OpenAndInspectResults
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.ExpectedSkipException
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.RetryableStepException
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.download.DownloadPipeline
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.retry.RetryGuardrail
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.PinsHarvestProgress
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.SectionPinsHarvestProgress
import io.norlero.pinboarddownloader.utils.OfflineTooLongException
import io.norlero.pinboarddownloader.utils.sout

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.update

import kotlin.coroutines.cancellation.CancellationException

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Does not return while retryState.retryStash holds items; it suspends between manual retry passes
 * until a pass empties the stash.
 */
internal suspend fun runSearchBoardsPipeline(
    pipeline: DownloadPipeline,
    opened: OpenAndInspectResults,
    selectedBoards: List<Board>,
    impl: PinterestJobOrchestratorImpl,
    retryState: RetryState,
    cleanBase: String,
    dlOptions: PinterestDownloadOptions
) {
    // One guardrail is shared by the board loop and every retry pass, so retryable failures from
    // both feed the same counter.
    val guardrail = RetryGuardrail()
    // Set to true only through the markRetryableFailure callback. It is checked at the top of each
    // iteration, so the board in progress always finishes first.
    var stopAfterRetry = false
    // Null when finalUrl does not parse as an HTTP(S) URL. The same value is stored in each retry
    // item, so a retried clone gets the host the first attempt had.
    val baseHostForRelative = opened.finalUrl.toHttpUrlOrNull()?.host

    for ((index, board) in selectedBoards.withIndex()) {
        if (stopAfterRetry) {
            sout("SEARCH_BOARDS: retry guardrail tripped -> stop attempting new boards; moving to retry pass")
            break
        }

        // Sits outside the try, so anything thrown while waiting leaves the function instead of
        // counting as a board failure.
        impl.gate.awaitCanRun(true)

        try {
            val emitDownload: suspend (Pin, DownloadRequest) -> Unit =
                { pin, request -> emitSearchBoardsPin(impl, pipeline, pin, request) }
            impl.cloneBoardStructured(
                retryState,
                board,
                index,
                selectedBoards.size,
                cleanBase,
                dlOptions,
                baseHostForRelative,
                emitDownload,
                onOwnPinsProgress = { updatePinsProgress(impl, it) },
                onSectionProgress = { _, _, _, progress -> updateSectionPinsProgress(impl, progress) }
            )
            // Reached only when cloneBoardStructured returns without throwing.
            guardrail.onSuccess()
        } catch (e: CancellationException) {
            // Rethrown before the catch-all Exception branch, which would otherwise swallow
            // cancellation and keep looping.
            throw e
        } catch (e: OfflineTooLongException) {
            // Going offline for too long ends the whole pipeline, not just this board.
            throw e
        } catch (e: ExpectedSkipException) {
            // Boards without a name are logged by their id.
            val name = board.name ?: board.id
            sout("Skipped board '$name': ${e.reason}")
        } catch (e: RetryableStepException) {
            // If this failure trips the guardrail, the callback sets stopAfterRetry and the next
            // iteration breaks out.
            markRetryableFailure(impl, guardrail, { stopAfterRetry = it }, e.message)

            val item = RetryWorkItem.CloneBoardStructured(
                board = board,
                cleanBase = cleanBase,
                baseHostForRelative = baseHostForRelative,
                options = dlOptions
            )

            // Deduplicates by board id. If a board with this id is already stashed, no second item
            // is added and no attempt is recorded for it.
            if (retryState.retryStash.none { it is RetryWorkItem.CloneBoardStructured && it.board.id == board.id }) {
                recordRetryableFailure(item, e)
                retryState.retryStash.add(item)
            }

            val name = board.name ?: board.id
            sout("Board '$name' retryable failure: ${e.message}")
        } catch (e: Exception) {
            // Any other exception is logged and the board is dropped; it is not added to the retry
            // stash.
            val name = board.name ?: board.id
            sout("Board '$name' failed: ${e.message}")
        }
    }

    if (retryState.retryStash.isNotEmpty()) {
        // Published before the pass so the pending count is visible while the pass runs.
        impl.setRetryPending(retryState.retryStash.size)
        sout("SEARCH_BOARDS: starting automatic retry pass (items=${retryState.retryStash.size})")

        runRetryPass(
            retryState = retryState,
            impl = impl,
            cleanBase = cleanBase,
            guardrail = guardrail,
            pipeline = pipeline,
            label = "auto",
            stopGuardrail = { stopAfterRetry = it }
        )
    }

    // Loops until a pass leaves the stash empty. Items that fail retryably stay in the stash, so
    // each round waits for another manual request.
    while (retryState.retryStash.isNotEmpty()) {
        // Wait until a manual retry is requested, then run another pass.
        impl.requiresForegroundNow.value = false
        // A fresh deferred is created each round, and the await below suspends until it is
        // completed.
        impl.awaitingRetry = CompletableDeferred()
        impl.setRetryPending(retryState.retryStash.size)
        impl.setRetrying(false)
        impl.awaitingRetry!!.await()
        impl.awaitingRetry = null
        // Set back to true before the pass; it was cleared above while idle waiting.
        impl.requiresForegroundNow.value = true

        runRetryPass(
            retryState = retryState,
            impl = impl,
            cleanBase = cleanBase,
            guardrail = guardrail,
            pipeline = pipeline,
            label = "manual",
            stopGuardrail = { stopAfterRetry = it }
        )
    }
}

/**
 * Makes one attempt at each stashed item. Successes, skips, unsupported types and unexpected
 * errors are removed from the stash; retryable failures stay with updated meta.
 */
private suspend fun runRetryPass(
    retryState: RetryState,
    impl: PinterestJobOrchestratorImpl,
    cleanBase: String,
    guardrail: RetryGuardrail,
    pipeline: DownloadPipeline,
    label: String,
    stopGuardrail: (Boolean) -> Unit
) {
    // An empty stash returns without toggling the retrying flag.
    if (retryState.retryStash.isEmpty()) return

    impl.setRetrying(true)

    // iterate over a snapshot; retryable failures remain in the stash for the next round
    val items = retryState.retryStash.toList()

    for (item in items) {
        // Skips items that were removed from the stash after the snapshot was taken.
        if (!retryState.retryStash.contains(item)) continue

        try {
            when (item) {
                is RetryWorkItem.SectionPins -> {
                    // Decided for the section-pins type and passed into each emitted download, as
                    // well as exposed through requiresForegroundNow.
                    val requiresForeground = impl.dispatcher.requiresForeground(FUNCTIONAL_TYPE.SECTION_OWN_PINS)
                    impl.requiresForegroundNow.value = requiresForeground

                    val sectionInfo = item.section
                    val sectionUrl = item.sectionUrl
                    val downloadOptions = item.options
                    // Items stored without an output path fall back to the cleanBase of this pass.
                    val outputRelativePath = item.outputRelativePath ?: cleanBase

                    impl.dispatcher.harvestSectionPins(
                        section = sectionInfo,
                        sectionUrl = sectionUrl,
                        options = downloadOptions,
                        outputRelativePath = outputRelativePath,
                        seenPinIds = null,
                        emitDownload = { pin, request ->
                            emitSearchBoardsPinRetry(impl, pipeline, requiresForeground, pin, request)
                        },
                        onProgress = { updateSectionPinsProgress(impl, it) }
                    )
                    guardrail.onSuccess()
                    // The item is removed only after the harvest returns; a throw leaves removal
                    // to the catch branches.
                    retryState.retryStash.remove(item)
                }

                is RetryWorkItem.CloneBoardStructured -> {
                    val board = item.board
                    // Shadows the parameter and uses the base stored when the item was stashed.
                    val cleanBase = item.cleanBase
                    val dlOptions = item.options
                    val baseHostForRelative = item.baseHostForRelative

                    // Passes index 0 of total 1, so each retried board is reported as a
                    // single-board job.
                    impl.cloneBoardStructured(
                        retryState = retryState,
                        board = board,
                        idx = 0,
                        total = 1,
                        cleanBase = cleanBase,
                        options = dlOptions,
                        baseHostForRelative = baseHostForRelative,
                        emitDownload = { pin, request -> emitSearchBoardsPinRetryFallback(impl, pipeline, pin, request) },
                        onOwnPinsProgress = { updatePinsProgress(impl, it) },
                        onSectionProgress = { _, _, _, progress -> updateSectionPinsProgress(impl, progress) }
                    )
                    guardrail.onSuccess()
                    retryState.retryStash.remove(item)
                }

                else -> {
                    // Item types other than the two handled above are removed rather than kept for
                    // later passes.
                    sout("Retry pass: unsupported item type in SEARCH_BOARDS (${item::class.simpleName}); dropping")
                    retryState.retryStash.remove(item)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: OfflineTooLongException) {
            throw e
        } catch (e: ExpectedSkipException) {
            sout("Retry skip: ${e.reason}")
            // A skip during a retry is final, so the item is removed.
            retryState.retryStash.remove(item)
        } catch (e: RetryableStepException) {
            // keep it in the stash and record it
            recordRetryableFailure(item, e)
            // Can still trip the guardrail here, but by then the board loop has already ended.
            markRetryableFailure(
                impl = impl,
                guardrail = guardrail,
                stopGuardrail = stopGuardrail,
                message = e.message
            )
            sout("Retry pass retryable failure: ${e.message}")
        } catch (e: Exception) {
            // Drop items that fail unexpectedly
            sout("Retry pass unexpected failure: ${e.message}")
            // Unlike retryable failures, these items are not attempted again.
            retryState.retryStash.remove(item)
        }
    }

    // retryPendingCount becomes the number of items still left after this pass.
    impl.setRetrying(false)
    // Example: five items stashed, three succeed and two fail retryably, so pending becomes 2.
    impl.setRetryPending(retryState.retryStash.size)
}

/**
 * Shared by the board loop and retry passes so both report failures the same way.
 */
private fun markRetryableFailure(
    impl: PinterestJobOrchestratorImpl,
    guardrail: RetryGuardrail,
    stopGuardrail: (Boolean) -> Unit,
    message: String?
) {
    // Report to the gate; errors from the report itself are ignored.
    runCatching { impl.gate.reportSuspectedNetworkIssue() }

    // Once the guardrail trips, no new boards are attempted.
    val tripped = guardrail.onRetryableFailure(SystemClock.elapsedRealtime())
    // The guardrail is fed the monotonic elapsed-realtime clock, which does not jump when the wall
    // clock changes.
    if (tripped) {
        stopGuardrail(true)
        sout("Retry guardrail tripped (SEARCH_BOARDS): $message")
    }
}

/**
 * Example: first failure at 5000 ms gives attempts 1 and first = last = 5000; a second failure at
 * 9000 ms gives attempts 2, first stays 5000 and last becomes 9000.
 */
private fun recordRetryableFailure(item: RetryWorkItem, e: Throwable) {
    val now = SystemClock.elapsedRealtime()
    val meta = item.meta
    meta.attempts += 1
    // Falls back to the exception's class name when it has no message.
    meta.lastError = e.message ?: e::class.simpleName
    // A non-positive value is treated as unset, so only the first recorded failure fixes this
    // timestamp.
    if (meta.firstFailedAtMs <= 0L) {
        meta.firstFailedAtMs = now
    }
    meta.lastFailedAtMs = now
}

private fun updateSectionPinsProgress(impl: PinterestJobOrchestratorImpl, progress: SectionPinsHarvestProgress) {
    // update applies the copy atomically. It replaces pinsDiscovered with the harvest's value
    // instead of adding to it.
    impl._progress.update { it.copy(pinsDiscovered = progress.pinsDiscovered) }
}

private fun updatePinsProgress(impl: PinterestJobOrchestratorImpl, progress: PinsHarvestProgress) {
    // Same replacement as for sections, but fed from a board's own-pins harvest.
    impl._progress.update { it.copy(pinsDiscovered = progress.pinsDiscovered) }
}

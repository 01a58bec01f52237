/*
 * Runs one user download job: harvests the user's created pins, clones the chosen boards, then
 * repeats retry passes over any step that failed in a retryable way. Each pin found is handed to
 * the shared DownloadPipeline through the orchestrator, and progress counts go into the
 * orchestrator's progress state. A retryable failure puts a RetryWorkItem into
 * retryState.retryStash and feeds a RetryGuardrail, which can stop new boards from being started.
 * After one automatic pass, the flow suspends on a CompletableDeferred that the orchestrator
 * exposes, and runs one more pass each time it is completed, until the stash is empty.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import android.os.SystemClock
import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.FUNCTIONAL_TYPE
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.data_models.User
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.orchestrator.RetryState
import io.norlero.pinboarddownloader.pinterest.orchestrator.RetryWorkItem
import io.norlero.pinboarddownloader.pinterest.orchestrator.UserTaskSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.contracts.OpenAndInspectResults
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.ExpectedSkipException
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.RetryableStepException
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.download.DownloadPipeline
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.retry.RetryGuardrail
import io.norlero.pinboarddownloader.utils.OfflineTooLongException
import io.norlero.pinboarddownloader.utils.sout
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.update
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException

/**
 * USER flow: created pins, board clones, then automatic and manual retry passes.
 */
internal class UserFlowPipelineBlock(
    private val userFinalUrl: String,
    private val userTask: UserTaskSpec,
    private val cleanBase: String,
    private val impl: PinterestJobOrchestratorImpl,
    private val opened: OpenAndInspectResults,
    private val dlOptions: PinterestDownloadOptions,
    private val retryState: RetryState,
    private val discoveredBoards: List<Board>
) {

    /**
     * Steps run in a fixed order: created pins, then the board loop, then one automatic pass, then
     * manual passes. Cancellation and OfflineTooLongException escape at every step; any other
     * failure is logged and the flow moves on.
     */
    suspend operator fun invoke(pipeline: DownloadPipeline) {
        // Null when userFinalUrl cannot be parsed; the host is passed to board cloning and stored
        // in retry items so that a retry uses the same value.
        val baseHostForRelative = userFinalUrl.toHttpUrlOrNull()?.host

        // USER: retry guardrail (stop starting new boards after repeated retryable failures)
        val guardrail = RetryGuardrail()
        // Shared by the board loop and every retry pass. The shown code only ever sets it to true,
        // so once tripped it stays tripped for the rest of this invocation.
        val guardrailTripped = AtomicBoolean()

        // USER: full clone also attempts /created/ for the user landing.
        if (userTask is UserTaskSpec.FullClone || userTask is UserTaskSpec.CreatedPins) {
            // Output segment: "<cleanBase>/created_pins"
            val createdOutputPath = listOf(cleanBase, "created_pins")
                .filter { it.isNotBlank() }
                .joinToString("/")
                .trim()

            // The CancellationException and OfflineTooLongException handlers must stay above the
            // generic Exception handler, or those exceptions would be logged and swallowed instead
            // of ending the job.
            try {
                // The info entity is passed only when it is a User, otherwise null. Every pin goes
                // through emitRequest, and each progress callback overwrites the shared
                // pinsDiscovered count.
                impl.dispatcher.harvestUserCreatedPins(
                    user = opened.infoEntity as? User,
                    userUrlOrCreatedUrl = userFinalUrl,
                    options = dlOptions,
                    outputRelativePath = createdOutputPath,
                    emitDownload = { pin, request -> emitRequest(pipeline, pin, request) },
                    onProgress = { p -> updatePinsDiscovered(p.pinsDiscovered) }
                )
                // Reached only when harvesting returns normally, so a skip or failure never counts
                // as a success for the guardrail.
                guardrail.onSuccess()
            } catch (e: CancellationException) {
                throw e
            } catch (e: OfflineTooLongException) {
                throw e
            } catch (e: ExpectedSkipException) {
                sout("Skipped created pins: ${e.reason}")
            } catch (e: RetryableStepException) {
                // Feeds the guardrail before queueing, so this failure can already stop the board
                // loop below from starting any board.
                markRetryableFailure(guardrail, guardrailTripped, e.message)

                // When the URL cannot be parsed or has no path segment, this is empty, and the
                // retry pass then falls back to userFinalUrl through ifBlank.
                val createdUrl = buildCreatedUrlFromUserFinalUrl(userFinalUrl).orEmpty()
                val item = RetryWorkItem.UserCreatedPins(
                    createdUrl = createdUrl,
                    outputRelativePath = createdOutputPath,
                    options = dlOptions
                )

                // Created-pin items are treated as duplicates when their output path matches. A
                // duplicate is not queued, and its attempt metadata is not updated.
                val alreadyQueued = retryState.retryStash.any {
                    it is RetryWorkItem.UserCreatedPins && it.outputRelativePath == createdOutputPath
                }
                if (!alreadyQueued) {
                    recordRetryableFailure(item, e)
                    retryState.retryStash.add(item)
                }
                sout("Created pins retryable failure: ${e.message}")
            } catch (e: Exception) {
                sout("Created pins failed: ${e.message}")
            }
        }

        // Runs for every spec except CreatedPins. Only FullClone and SelectBoards produce boards;
        // any other spec gets an empty list and clones nothing.
        if (userTask !is UserTaskSpec.CreatedPins) {
            // ---- Decide boards list
            val boardsToClone: List<Board> = when (val t = userTask) {
                is UserTaskSpec.FullClone -> discoveredBoards.toList()
                is UserTaskSpec.SelectBoards -> discoveredBoards.filter { it.id in t.boardIds }
                else -> emptyList()
            }

            // A selection whose ids match no discovered board throws here, before any board is
            // cloned.
            if (userTask is UserTaskSpec.SelectBoards && boardsToClone.isEmpty()) {
                throw IllegalArgumentException("Please select at least one board")
            }

            // The index and list size are passed through for per-board progress. The guardrail is
            // checked before each board starts, so a board already running is never cut short.
            for ((idx, b) in boardsToClone.withIndex()) {
                if (guardrailTripped.get()) {
                    sout("USER: retry guardrail tripped -> stop attempting new boards; moving to retry pass")
                    break
                }
                // Used only in log lines; falls back to the id when the board has no name.
                val boardName = b.name ?: b.id
                try {
                    impl.cloneBoardStructured(
                        retryState = retryState,
                        board = b,
                        idx = idx,
                        total = boardsToClone.size,
                        cleanBase = cleanBase,
                        options = dlOptions,
                        baseHostForRelative = baseHostForRelative,
                        emitDownload = { pin, request -> emitRequest(pipeline, pin, request) },
                        onOwnPinsProgress = { p ->
                            updatePinsDiscovered(p.pinsDiscovered)
                        },
                        onSectionProgress = { _, _, _, p ->
                            updatePinsDiscovered(p.pinsDiscovered)
                        }
                    )
                    // A board counts as a success only when cloneBoardStructured returns without
                    // throwing.
                    guardrail.onSuccess()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: OfflineTooLongException) {
                    throw e
                } catch (e: ExpectedSkipException) {
                    sout("Skipped board '$boardName': ${e.reason}")
                } catch (e: RetryableStepException) {
                    markRetryableFailure(guardrail, guardrailTripped, e.message)

                    val item = RetryWorkItem.CloneBoardStructured(
                        board = b,
                        cleanBase = cleanBase,
                        baseHostForRelative = baseHostForRelative,
                        options = dlOptions
                    )
                    // Dedupes by board id, so a board that fails again is queued once and keeps
                    // the metadata of its first record.
                    val alreadyQueued = retryState.retryStash.any {
                        it is RetryWorkItem.CloneBoardStructured && it.board.id == b.id
                    }
                    if (!alreadyQueued) {
                        recordRetryableFailure(item, e)
                        retryState.retryStash.add(item)
                    }
                    sout("Board '$boardName' retryable failure: ${e.message}")
                } catch (e: Exception) {
                    sout("Board '$boardName' failed: ${e.message}")
                }
            }
        }

        // Automatic retry pass over whatever ended up in the retry stash.
        if (retryState.retryStash.isNotEmpty()) {
            // The pending count is published before the pass starts, so the UI sees the queue size
            // during the automatic pass.
            impl.setRetryPending(retryState.retryStash.size)
            sout("USER: starting automatic retry pass (items=${retryState.retryStash.size})")
            // The same guardrail and flag are reused, so failures from the board loop still count
            // during retries.
            runRetryPass(
                pipeline = pipeline,
                retryState = retryState,
                opened = opened,
                cleanBase = cleanBase,
                guardrail = guardrail,
                tripped = guardrailTripped,
                trigger = "auto"
            )
        }

        // Manual retry: while anything remains in the retry stash, wait for confirmation, then run a retry pass.
        while (retryState.retryStash.isNotEmpty()) {
            // Foreground-perm window: stop foreground perms while waiting.
            impl.requiresForegroundNow.value = false

            // A fresh deferred is created for each wait. The loop resumes only after something
            // completes it through impl.awaitingRetry.
            impl.awaitingRetry = CompletableDeferred()
            // Publishes what is left and clears the retrying flag, so the UI can offer a manual
            // retry while the flow is suspended.
            impl.setRetryPending(retryState.retryStash.size)
            impl.setRetrying(false)

            // Wait for confirmation
            impl.awaitingRetry!!.await()

            // Cleared after the wait so that a later completion targets no stale deferred.
            impl.awaitingRetry = null

            // Foreground-perm window: manual retry is starting. Allow foreground perms for this pass.
            impl.requiresForegroundNow.value = true

            // Single retry pass after confirmation.
            runRetryPass(
                pipeline = pipeline,
                retryState = retryState,
                opened = opened,
                cleanBase = cleanBase,
                guardrail = guardrail,
                tripped = guardrailTripped,
                trigger = "manual"
            )
        }

    }

    /**
     * Runs at most one attempt per item. The caller's loop decides whether to run another pass.
     */
    private suspend fun runRetryPass(
        pipeline: DownloadPipeline,
        retryState: RetryState,
        opened: OpenAndInspectResults,
        cleanBase: String,
        guardrail: RetryGuardrail,
        tripped: AtomicBoolean,
        trigger: String,
    ) {
        // Returns before toggling the retrying flag, so an empty stash publishes no state change.
        if (retryState.retryStash.isEmpty()) return

        // Items added to the stash during this pass are not in the snapshot and wait for the next
        // pass.
        impl.setRetrying(true)

        // Snapshot current items; we will remove individually upon success/skip.
        val snapshot = retryState.retryStash.toList()

        // The contains check skips items that left the stash after the snapshot was taken. An item
        // is removed after success, a skip, an unexpected error or an unsupported type. A
        // retryable failure leaves it in the stash for a later pass.
        for (item in snapshot) {
            // If item was removed externally, skip.
            if (!retryState.retryStash.contains(item)) continue

            try {
                when (item) {
                    is RetryWorkItem.UserCreatedPins -> {
                        impl.dispatcher.harvestUserCreatedPins(
                            user = opened.infoEntity as? User,
                            userUrlOrCreatedUrl = item.createdUrl.ifBlank { userFinalUrl },
                            options = item.options,
                            outputRelativePath = item.outputRelativePath,
                            emitDownload = { pin, request -> emitRequest(pipeline, pin, request) },
                            onProgress = { p -> updatePinsDiscovered(p.pinsDiscovered) }
                        )
                        guardrail.onSuccess()
                        retryState.retryStash.remove(item)
                    }
                    is RetryWorkItem.CloneBoardStructured -> {
                        // Retried boards are run one at a time, so index 0 of 1 is reported rather
                        // than the board's position in the original list.
                        impl.cloneBoardStructured(
                            retryState = retryState,
                            board = item.board,
                            idx = 0,
                            total = 1,
                            cleanBase = item.cleanBase,
                            options = item.options,
                            baseHostForRelative = item.baseHostForRelative,
                            emitDownload = { pin, request -> emitRequest(pipeline, pin, request) },
                            onOwnPinsProgress = { p ->
                                updatePinsDiscovered(p.pinsDiscovered)
                            },
                            onSectionProgress = { _, _, _, p ->
                                updatePinsDiscovered(p.pinsDiscovered)
                            }
                        )
                        guardrail.onSuccess()
                        retryState.retryStash.remove(item)
                    }
                    is RetryWorkItem.SectionPins -> {
                        // Only section items set the foreground flag, from the dispatcher's answer
                        // for SECTION_OWN_PINS, and the flag keeps that value after this item.
                        val requiresForeground =
                            impl.dispatcher.requiresForeground(FUNCTIONAL_TYPE.SECTION_OWN_PINS)
                        impl.requiresForegroundNow.value = requiresForeground
                        // When the item has no output path, the cleanBase passed to this pass is
                        // used as the output path.
                        impl.dispatcher.harvestSectionPins(
                            item.section,
                            item.sectionUrl,
                            item.options,
                            item.outputRelativePath ?: cleanBase,
                            null,
                            { pin, request ->
                                impl.emitDownloadRequestToPipeline(pipeline, requiresForeground, pin, request) { }
                            },
                            { p -> updatePinsDiscovered(p.pinsDiscovered) }
                        )
                        guardrail.onSuccess()
                        retryState.retryStash.remove(item)
                    }
                    else -> {
                        // Not expected in USER flow; drop to avoid hanging.
                        sout("Retry pass: unsupported item type in USER flow (${item::class.simpleName}); dropping")
                        // Dropping is required: an item that is never removed would keep the
                        // manual retry loop waiting forever.
                        retryState.retryStash.remove(item)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: OfflineTooLongException) {
                throw e
            } catch (e: ExpectedSkipException) {
                sout("Retry skip: ${e.reason}")
                retryState.retryStash.remove(item)
            } catch (e: RetryableStepException) {
                // Increment attempt metadata on every retryable failure
                recordRetryableFailure(item, e)
                // The item stays in the stash, so this failure keeps the manual loop going and can
                // trip the guardrail.
                markRetryableFailure(guardrail, tripped, e.message)
                sout("Retry pass retryable failure: ${e.message}")
            } catch (e: Exception) {
                sout("Retry pass unexpected failure: ${e.message}")
                // Non-retryable: remove to avoid endless loop
                retryState.retryStash.remove(item)
            }
        }

        // Clears the retrying flag and publishes the remaining count once every snapshot item has
        // been tried.
        impl.setRetrying(false)
        impl.setRetryPending(retryState.retryStash.size)
    }


    // ---- progress/helpers

    private suspend fun emitRequest(pipeline: DownloadPipeline, pin: Pin, request: DownloadRequest) {
        // Always passes true for the foreground argument, unlike section retries, which pass the
        // dispatcher's answer.
        impl.emitDownloadRequestToPipeline(pipeline, true, pin, request) { }
    }

    private fun updatePinsDiscovered(count: Int) {
        // Overwrites the count rather than adding to it, so the latest callback from whichever
        // step is running wins.
        impl._progress.update { it.copy(pinsDiscovered = count) }
    }

    /**
     * runCatching keeps an error in the network report from hiding the original retryable failure.
     */
    private fun markRetryableFailure(guardrail: RetryGuardrail, tripped: AtomicBoolean, msg: String?) {
        // USER flow behavior:
        // - Report a suspected network issue to the gate (failures are ignored)
        // - Trip "stop starting new boards" when guardrail threshold is reached
        runCatching { impl.gate.reportSuspectedNetworkIssue() }
        // elapsedRealtime is a monotonic clock since boot, so wall-clock changes cannot affect the
        // guardrail's timing. A true result means the threshold was reached.
        if (guardrail.onRetryableFailure(SystemClock.elapsedRealtime())) {
            tripped.set(true)
            sout("Retry guardrail tripped (USER): $msg")
        }
    }
    /**
     * Writes into the item's own meta, so the counts follow the item across passes as long as it
     * stays in the stash.
     */
    private fun recordRetryableFailure(item: RetryWorkItem, e: Throwable) {
        val now = SystemClock.elapsedRealtime()
        item.meta.attempts += 1
        // When the exception has no message, the exception's class simple name is stored instead.
        item.meta.lastError = e.message ?: e::class.simpleName
        // Set only on the first failure, while lastFailedAtMs is updated on every call. For
        // example, failures at 1000 and 5000 ms leave first at 1000 and last at 5000.
        if (item.meta.firstFailedAtMs <= 0L) item.meta.firstFailedAtMs = now
        item.meta.lastFailedAtMs = now
    }

    /**
     * Returns null when the URL cannot be parsed or has no non-blank path segment.
     */
    private fun buildCreatedUrlFromUserFinalUrl(userFinalUrl: String): String? {
        val url = userFinalUrl.toHttpUrlOrNull() ?: return null
        val segs = url.pathSegments.filter { it.isNotBlank() }
        val owner = segs.getOrNull(0) ?: return null
        return "https://${url.host}/${owner.trim(*charArrayOf())}/_created/"
    }

}

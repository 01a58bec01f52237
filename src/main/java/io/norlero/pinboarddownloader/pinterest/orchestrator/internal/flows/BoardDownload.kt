/*
 * Runs the BOARD download flow for PinterestJobOrchestratorImpl. It harvests the board's own pins
 * and then each section, hands found pins to the download pipeline and turns running pin counts
 * into progress batches. Each retryable failure is recorded on its RetryWorkItem and stashed in
 * retryState. After the first pass one automatic retry pass runs; the flow then waits on
 * awaitingRetry and repeats passes until the stash is empty. A RetryGuardrail counts failures and
 * successes, and once it trips no further sections are started.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import android.os.SystemClock
import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.FUNCTIONAL_TYPE
import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.orchestrator.RetryState
import io.norlero.pinboarddownloader.pinterest.orchestrator.RetryWorkItem
import io.norlero.pinboarddownloader.pinterest.orchestrator.StashedOkHttpRequest
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.ExpectedSkipException
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.RetryableStepException
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.download.DownloadPipeline
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.retry.RetryGuardrail
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.ScrapeDispatcher
import io.norlero.pinboarddownloader.pinterest.utils.PathDecider
import io.norlero.pinboarddownloader.utils.OfflineTooLongException
import io.norlero.pinboarddownloader.utils.sout
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred

/** Pins newly found since the last report of one harvest. */
internal data class PinsBatchProgress(val newPins: Int)

/** Turns one harvest's running count into batches of new pins; late, smaller counts add nothing. */
private fun batches(onBatch: (PinsBatchProgress) -> Unit): (Int) -> Unit {
    /**
     * Each call to batches gets its own counter, so a new harvest starts from zero.
     */
    val highest = AtomicInteger(0)
    return { running ->
        val before = highest.getAndAccumulate(running, ::maxOf)
        if (running > before) onBatch(PinsBatchProgress(running - before))
    }
}

/**
 * BOARD download: the board's own pins into [basePath], then each section into its own subfolder
 * (or into [basePath] when [flatten]); retryable failures are stashed and retried once at once,
 * then on each retryFailed until none is left.
 */
internal suspend fun PinterestJobOrchestratorImpl.runBoardDownload(
    scraper: ScrapeDispatcher,
    board: Board?,
    ssrFindings: HtmlSSRFindings?,
    basePath: String,
    stashedOwnPins: List<StashedOkHttpRequest>,
    sections: List<Section>,
    includeOwnPins: Boolean,
    flatten: Boolean,
    options: PinterestDownloadOptions,
    guardrail: RetryGuardrail,
    retryState: RetryState,
    pipeline: DownloadPipeline,
    onPinsProgress: (PinsBatchProgress) -> Unit,
    onSectionPinsProgress: (PinsBatchProgress) -> Unit,
) {
    // The opened page's final URL takes priority over the board's stored url; with neither,
    // section URLs start from an empty string.
    val boardUrl = openedPage?.finalUrl ?: board?.url.orEmpty()
    // Records whether each step needs the app in the foreground, as the scraper decides; this is
    // set again before each later retry pass.
    val ownPinsRequiresFg = scraper.requiresForeground(FUNCTIONAL_TYPE.BOARD_OWN_PINS)
    val secRequiresFg = scraper.requiresForeground(FUNCTIONAL_TYPE.SECTION_OWN_PINS)
    // Shared by all emit calls of this run, retries included, and its value is logged at the end.
    val lastDownloadsQueued = AtomicInteger(0)
    // Once this is set, no further sections start; items already stashed still get their retry
    // passes.
    var tripped = false

    fun onRetryable(item: RetryWorkItem, e: RetryableStepException) {
        // A failing report is ignored so that the failure still gets stashed.
        runCatching { gate.reportSuspectedNetworkIssue() }
        // The failure time comes from the since-boot clock, which changes to the wall clock do not
        // move.
        if (guardrail.onRetryableFailure(SystemClock.elapsedRealtime())) {
            tripped = true
            sout("Retry guardrail tripped (BOARD): ${e.message}")
        }
        recordRetryableFailure(item, e)
        retryState.retryStash.add(item)
    }

    if (includeOwnPins) {
        // Other exceptions, cancellation included, leave runBoardDownload unhandled.
        try {
            val progress = batches(onPinsProgress)
            // Requests stashed earlier for own pins are handed over only here; retry passes pass
            // none.
            scraper.harvestBoardOwnPins(
                boardUrl, board, ssrFindings, stashedOwnPins, options, basePath, null,
                { pin, request -> emitOwnPinRequest(pipeline, ownPinsRequiresFg, lastDownloadsQueued, pin, request) },
                { p -> progress(p.pinsDiscovered) },
            )
            guardrail.onSuccess()
        } catch (e: ExpectedSkipException) {
            sout("Skipped board own pins: ${e.reason}")
        } catch (e: RetryableStepException) {
            // The work item keeps the URL, folder and options needed to repeat this step.
            onRetryable(RetryWorkItem.BoardOwnPins(boardUrl, basePath, options), e)
            sout("Board own pins retryable failure: ${e.message}")
        }
    }

    for (section in sections) {
        if (tripped) {
            sout("BOARD: retry guardrail tripped -> stop attempting new sections; moving to retry pass")
            break
        }
        val slug = section.slug
        // A section without a slug has no URL, so it cannot be harvested.
        if (slug.isNullOrBlank()) {
            "Section ${section.id} has no slug; skipped".sout()
            continue
        }
        // "/user/board/" with slug "/trips/" gives "/user/board/trips/".
        val sectionUrl = boardUrl.trimEnd('/') + "/" + slug.trim('/') + "/"
        // Blank parts are dropped, so an empty basePath leaves just the section's folder name.
        val folder = if (flatten) basePath else listOf(basePath, PathDecider.sectionFolderName(section))
            .filter { it.isNotBlank() }
            .joinToString("/")
        try {
            val progress = batches(onSectionPinsProgress)
            scraper.harvestSectionPins(
                section, sectionUrl, options, folder, null,
                { pin, request -> emitSectionPinRequest(pipeline, secRequiresFg, lastDownloadsQueued, pin, request) },
                { p -> progress(p.pinsDiscovered) },
            )
            guardrail.onSuccess()
        } catch (e: ExpectedSkipException) {
            sout("Skipped section '${section.title ?: slug}': ${e.reason}")
        } catch (e: RetryableStepException) {
            onRetryable(RetryWorkItem.SectionPins(section, sectionUrl, folder, options), e)
            sout("Section '${section.title ?: slug}' retryable failure: ${e.message}")
        }
    }

    // Automatic retry pass, then one more pass on each manual retry while anything is left.
    if (retryState.retryStash.isNotEmpty()) {
        setRetryPending(retryState.retryStash.size)
        sout("BOARD: starting automatic retry pass (items=${retryState.retryStash.size})")
        runBoardRetryPass(scraper, board, ssrFindings, retryState, guardrail, pipeline, ownPinsRequiresFg,
            secRequiresFg, lastDownloadsQueued, onPinsProgress, onSectionPinsProgress)
    }
    // This loop ends only once the stash is empty; if items keep failing, it keeps waiting for
    // awaitingRetry to be completed again.
    while (retryState.retryStash.isNotEmpty()) {
        // While the flow waits, the job no longer needs the foreground.
        requiresForegroundNow.value = false
        // A fresh deferred is made for each wait, and the pass starts once something completes it.
        awaitingRetry = CompletableDeferred()
        setRetryPending(retryState.retryStash.size)
        setRetrying(false)
        awaitingRetry!!.await()
        awaitingRetry = null
        // True if either step type needs the foreground for the coming pass.
        requiresForegroundNow.value = ownPinsRequiresFg || secRequiresFg
        runBoardRetryPass(scraper, board, ssrFindings, retryState, guardrail, pipeline, ownPinsRequiresFg,
            secRequiresFg, lastDownloadsQueued, onPinsProgress, onSectionPinsProgress)
    }
    sout("BOARD: done (last queued count=${lastDownloadsQueued.get()})")
}

private suspend fun PinterestJobOrchestratorImpl.runBoardRetryPass(
    scraper: ScrapeDispatcher,
    board: Board?,
    ssrFindings: HtmlSSRFindings?,
    retryState: RetryState,
    guardrail: RetryGuardrail,
    pipeline: DownloadPipeline,
    ownPinsRequiresFg: Boolean,
    secRequiresFg: Boolean,
    lastDownloadsQueued: AtomicInteger,
    onPinsProgress: (PinsBatchProgress) -> Unit,
    onSectionPinsProgress: (PinsBatchProgress) -> Unit,
) {
    // retrying stays true for the whole pass, and the pending count is refreshed when the pass
    // ends.
    setRetrying(true)
    // Iterates over a copy, so removing items from the stash inside the loop is allowed.
    for (item in retryState.retryStash.toList()) {
        // Skips an item that has left the stash since the copy was made.
        if (!retryState.retryStash.contains(item)) continue
        try {
            when (item) {
                is RetryWorkItem.BoardOwnPins -> {
                    val progress = batches(onPinsProgress)
                    // Uses the item's own URL, folder and options, and passes no stashed requests.
                    scraper.harvestBoardOwnPins(
                        item.boardUrl, board, ssrFindings, emptyList(), item.options, item.outputRelativePath, null,
                        { pin, request ->
                            emitRetryOwnPinRequest(pipeline, ownPinsRequiresFg, lastDownloadsQueued, pin, request)
                        },
                        { p -> progress(p.pinsDiscovered) },
                    )
                }
                is RetryWorkItem.SectionPins -> {
                    val progress = batches(onSectionPinsProgress)
                    // A null folder becomes the empty string.
                    scraper.harvestSectionPins(
                        item.section, item.sectionUrl, item.options, item.outputRelativePath.orEmpty(), null,
                        { pin, request ->
                            emitRetrySectionPinRequest(pipeline, secRequiresFg, lastDownloadsQueued, pin, request)
                        },
                        { p -> progress(p.pinsDiscovered) },
                    )
                }
                else -> sout("Retry pass: unsupported item type in BOARD flow (${item::class.simpleName}); dropping")
            }
            // Also reached after the else branch, so an unsupported item is dropped as if it were
            // done.
            guardrail.onSuccess()
            retryState.retryStash.remove(item)
        } catch (e: CancellationException) {
            // Cancellation and long offline periods end the pass at once, leaving this item and
            // the rest stashed.
            throw e
        } catch (e: OfflineTooLongException) {
            throw e
        } catch (e: ExpectedSkipException) {
            sout("Retry skip: ${e.reason}")
            retryState.retryStash.remove(item)
        } catch (e: RetryableStepException) {
            recordRetryableFailure(item, e)
            runCatching { gate.reportSuspectedNetworkIssue() }
            // Unlike in the first pass, a tripped guardrail does not stop this pass, and the item
            // stays stashed for the next one.
            guardrail.onRetryableFailure(SystemClock.elapsedRealtime())
            sout("Retry pass retryable failure: ${e.message}")
        } catch (e: Exception) {
            sout("Retry pass unexpected failure: ${e.message}")
            // Any other error drops the item without recording it.
            retryState.retryStash.remove(item)
        }
    }
    setRetrying(false)
    setRetryPending(retryState.retryStash.size)
}

/**
 * Updates the item's meta: a first failure at 5000 ms and another at 9000 ms leave attempts at 2,
 * firstFailedAtMs at 5000 and lastFailedAtMs at 9000.
 */
private fun recordRetryableFailure(item: RetryWorkItem, e: Throwable) {
    val now = SystemClock.elapsedRealtime()
    item.meta.attempts += 1
    item.meta.lastError = e.message ?: e::class.simpleName
    // A value of 0 or less means no failure has been recorded yet.
    if (item.meta.firstFailedAtMs <= 0L) item.meta.firstFailedAtMs = now
    item.meta.lastFailedAtMs = now
}

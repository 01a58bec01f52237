/*
 * Harvests the pins listed on a pin's visual-search page. It builds that page's URL from the pin's
 * host and id, loads it, skips the pin if the load redirected, and parses the page's
 * server-rendered findings, reloading once if parsing fails. Pins found there become seeds for
 * FirstPinFeedHarvester, which emits downloads through the caller's callback. The gate is awaited
 * with foreground required before the first load and before each parse attempt.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import io.norlero.pinboarddownloader.data_models.FUNCTIONAL_TYPE
import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.ExpectedSkipException
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.RetryableStepException
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.FirstPinFeedHarvester
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.NavigationUtils
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.ReplayHelper
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.PinsHarvestProgress
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class HarvestPinVisualPinsStep(
    private val controller: WebViewEngineController,
    private val gate: ExecutionGate,
    private val replayHelper: ReplayHelper
) {

    /**
     * seenPinIdsExternal is passed straight to the harvester, so a caller can share one set across
     * steps to avoid duplicate pins.
     */
    suspend fun runTyped(
        pinFinalUrl: String,
        pinId: String,
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIdsExternal: MutableSet<String>? = null,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
        onProgress: (PinsHarvestProgress) -> Unit
    ) {
        gate.awaitCanRun(requiresForeground = true)

        val parsed = pinFinalUrl.toHttpUrlOrNull()
        val host = parsed?.host ?: "www.pinterest.com"
        val visualUrl = "https://$host/pin/${pinId.trim()}/visual-search/"

        NavigationUtils.loadAndWaitStableWithRetry(
            controller = controller,
            gate = gate,
            url = visualUrl,
            retries = 1,
            logTag = "HarvestPinVisualPinsStep"
        )

        // When the current URL is unknown, redirect detection checks the requested URL instead.
        val loadedUrl = controller.automation.currentUrl() ?: visualUrl
        val redirectReason = Tools.detectRedirectReason(loadedUrl)
        if (redirectReason != null) {
            // A redirect ends the step with an expected skip rather than a retryable failure.
            throw ExpectedSkipException(
                reason = redirectReason,
                message = "Visual search redirected ($redirectReason). Private/throttled?"
            )
        }

        val htmlFindings = parseHtmlFindingsWithReloadRetry(visualUrl, retries = 1)

        val seeds = Tools.gatherSeeds(FUNCTIONAL_TYPE.PIN_VISUAL_PINS, htmlFindings)
            .filterIsInstance<Pin>()

        // Only a list of two or more seeds is used. A single seed becomes an empty list, so the
        // harvester gets no seeds.
        val genericSeeds = if (seeds.size > 1) seeds else emptyList()

        val harvester = FirstPinFeedHarvester(controller, gate, replayHelper)
        harvester.run(
            seedPins = genericSeeds,
            options = options,
            outputRelativePath = outputRelativePath,
            seenPinIdsExternal = seenPinIdsExternal,
            logTag = "PIN_VISUAL_PINS",
            emitDownload = emitDownload
        ) { snap ->
            onProgress(PinsHarvestProgress(snap.pinsDiscovered))
        }
    }

    private suspend fun parseHtmlFindingsWithReloadRetry(
        url: String,
        retries: Int = 1
    ): HtmlSSRFindings {
        var lastError: Throwable? = null
        // Attempts are retries plus one, with a floor of one. The default of 1 gives two attempts,
        // and a negative value still gives one.
        val attempts = (retries + 1).coerceAtLeast(1)

        for (i in 1..attempts) {
            gate.awaitCanRun(requiresForeground = true)

            // Only later attempts reload the page, and that reload has no retries of its own.
            if (i > 1) {
                sout("HarvestPinVisualPinsStep: SSR parse failed; reloading once (attempt $i/$attempts)")
                NavigationUtils.loadAndWaitStableWithRetry(
                    controller = controller,
                    gate = gate,
                    url = url,
                    retries = 0,
                    logTag = "HarvestPinVisualPinsStep"
                )
            }

            try {
                val htmlFindings = Tools.parseHtmlFindings(controller = controller)
                // A null result counts as a failed attempt, the same as a thrown error.
                if (htmlFindings != null) return htmlFindings
                sout("HarvestPinVisualPinsStep: SSR parse returned null (attempt $i/$attempts)")
            } catch (e: Throwable) {
                // Real cancellation propagates; a timeout counts as a failed attempt.
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                sout("HarvestPinVisualPinsStep: SSR parse threw (attempt $i/$attempts): ${e.message}")
                lastError = e
            }
        }

        // If every attempt returned null, lastError stays null and the message reads "(null)".
        throw RetryableStepException(
            "Failed to parse visual-search page (SSR); please retry. (${lastError?.message})",
            lastError
        )
    }
}

/*
 * Harvests the pins a user created by loading that user's created-pins page in the web view and
 * parsing its server-rendered HTML for seed pins. It then hands the seeds to a feed harvester that
 * emits downloads. runTyped first waits on the execution gate, normalizes the URL and loads the
 * page with one retry. If the final URL signals a redirect, it aborts with a skip exception. The
 * HTML parse reloads the page between attempts and raises a retryable exception once all attempts
 * fail, and the progress passed to the caller carries only the discovered pin count.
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

class HarvestUserCreatedPinsStep(
    private val controller: WebViewEngineController,
    private val gate: ExecutionGate,
    private val replayHelper: ReplayHelper,
) {

    private fun normalizeCreatedUrl(userUrlOrCreatedUrl: String): String {
        val trimmed = userUrlOrCreatedUrl.trim()
        val idx = trimmed.indexOf("/_created", ignoreCase = true)
        val base =
            if (idx >= 0) trimmed.substring(
                0,
                idx
            ).trimEnd('/') + "/" else trimmed

        val url = base.toHttpUrlOrNull() ?: throw IllegalStateException("Invalid user url")

        val segs = url.pathSegments.filter { it.isNotBlank() }
        val username = segs.getOrNull(0) ?: throw IllegalStateException("Missing username")

        return "https://${url.host}/${username.trim('/')}/_created/"
    }

    /**
     * HTML parse helper for USER_CREATED pages.
     *
     * Performs a bounded SSR parse of the current page, reloading the page
     * before each retry, to obtain minimal seed data for the replay harvest.
     */
    private suspend fun parseHtmlFindingsWithReloadRetry(
        url: String,
        retries: Int = 1
    ): HtmlSSRFindings {
        var lastThrowable: Throwable? = null
        // The coerce keeps at least one attempt even for a negative retries value, and the default
        // of 1 gives two attempts.
        val attempts = (retries + 1).coerceAtLeast(1)

        repeat(attempts) { attempt ->
            gate.awaitCanRun(requiresForeground = true)

            // Only later attempts reload the page, so the first attempt parses whatever page the
            // caller already loaded. runTyped must therefore load createdUrl before calling this.
            if (attempt > 0) {
                "HarvestUserCreatedPinsStep: SSR parse failed; reloading once (attempt ${attempt + 1}/$attempts)".sout()
                NavigationUtils.loadAndWaitStableWithRetry(
                    controller = controller,
                    gate = gate,
                    url = url,
                    retries = 0,
                    logTag = "HarvestUserCreatedPinsStep",
                )
            }

            try {
                val findings = Tools.parseHtmlFindings(controller = controller)
                // A null result leaves lastThrowable unset, so when every attempt returns null the
                // final message shows "null".
                if (findings != null) return findings
                "HarvestUserCreatedPinsStep: SSR parse returned null (attempt ${attempt + 1}/$attempts)".sout()
            } catch (t: Throwable) {
                lastThrowable = t
                // Ordinary coroutine cancellation is rethrown at once, while a timeout is treated
                // like a parse failure and retried.
                if (t is CancellationException && t !is TimeoutCancellationException) throw t
                "HarvestUserCreatedPinsStep: SSR parse threw (attempt ${attempt + 1}/$attempts): ${t.message}".sout()
            }
        }

        throw RetryableStepException(
            "Failed to parse created pins page (SSR); please retry. (${lastThrowable?.message})",
            cause = lastThrowable
        )
    }

    suspend fun runTyped(
        /** Either USER base URL or already normalized `/_created/` URL. */
        userUrlOrCreatedUrl: String,
        /** pins context options to downloading pins using the desired settings & scope. */
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIdsExternal: MutableSet<String>? = null,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
        onProgress: (PinsHarvestProgress) -> Unit,
    ) {

        gate.awaitCanRun(requiresForeground = true)

        val createdUrl = normalizeCreatedUrl(userUrlOrCreatedUrl)

        // Load + stabilization (minimal)
        NavigationUtils.loadAndWaitStableWithRetry(
            controller = controller,
            gate = gate,
            url = createdUrl,
            retries = 1,
            logTag = "HarvestUserCreatedPinsStep",
        )

        // Redirect guard (final URL)
        val finalUrl = controller.automation.currentUrl() ?: createdUrl
        // The redirect check uses the engine's current URL and falls back to createdUrl when that
        // URL is null.
        Tools.detectRedirectReason(finalUrl)?.let { reason ->
            throw ExpectedSkipException(reason, "Created pins redirected ($reason). Private/throttled?")
        }

        // Minimal SSR parse to obtain Pin seeds
        val findings = parseHtmlFindingsWithReloadRetry(createdUrl, retries = 1)

        val seedEntities = Tools.gatherSeeds(FUNCTIONAL_TYPE.USER_CREATED_PINS, findings)
        // gatherSeeds may return entities other than pins, and only the Pin instances are kept as
        // seeds.
        val seedPins = seedEntities.filterIsInstance<Pin>()

        val harvester = FirstPinFeedHarvester(controller, gate, replayHelper)
        // seenPinIdsExternal is passed through unchanged to the harvester. The progress callback
        // keeps only pinsDiscovered from the harvester's progress.
        harvester.run(seedPins, options, outputRelativePath, seenPinIdsExternal, "USER_CREATED_PINS", emitDownload) { p ->
            onProgress(PinsHarvestProgress(pinsDiscovered = p.pinsDiscovered))
        }
    }
}

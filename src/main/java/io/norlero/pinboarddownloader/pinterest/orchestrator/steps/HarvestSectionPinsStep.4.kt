package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import io.norlero.pinboarddownloader.data_models.FUNCTIONAL_TYPE
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.ExpectedSkipException
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.NavigationUtils
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.PinEmitter
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.WebViewWaits
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController
import kotlinx.coroutines.delay

/**
 * Harvests the pins of a single section: emits the seeds found in the page HTML, then scrolls
 * and drains the captured feed signals until the feed ends.
 *
 * Used here, declared elsewhere in the class:
 * - parseHtmlFindingsWithReloadRetry(url, retries)
 * - DrainSignals, Progress
 * - runCore's local TokenState, drainOnceAndClear(baseline, preScroll) and finalWaitAndDrainNoScroll()
 */
class HarvestSectionPinsStep(
    private val controller: WebViewEngineController,
    private val gate: ExecutionGate,
) {

    /**
     * Core walk+scroll over a single section feed.
     *
     * @param section Section metadata (title/slug/id).
     * @param sectionUrl Canonical section URL.
     * @param options Download options.
     * @param outputRelativePath Base output dir relative to root
     * @param seenPinIdsExternal Optional external seen-set; pass a mutableSet to aggregate across steps/boards.
     * @param emitDownload Callback that will receive download requests (already constructed).
     * @param onProgressInternal Progress callback.
     */
    private suspend fun runCore(
        section: Section,
        sectionUrl: String,
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIdsExternal: MutableSet<String>?,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
        onProgressInternal: (Progress) -> Unit
    ) {
        gate.awaitCanRun(true)

        // The log label falls back from title to slug to id, but Progress below only gets title ?:
        // slug, so its name can be null.
        val secTitle = section.title ?: section.slug ?: section.id
        "HarvestSectionPinsStep: start section='$secTitle'".sout()

        // Navigate
        NavigationUtils.loadAndWaitStableWithRetry(
            controller,
            gate,
            sectionUrl,
            1,
            tag = "HarvestSectionPinsStep"
        )
        val now = controller.automation.currentUrl()
        // If the WebView reports no current URL, the requested section URL is checked instead. A
        // detected redirect ends the step with ExpectedSkipException.
        Tools.detectRedirectReason(now ?: sectionUrl)?.let { reason ->
            throw ExpectedSkipException(reason, "Section redirected ($reason). Private/throttled?")
        }

        // Initial seeds via extractor
        val seeds = parseHtmlFindingsWithReloadRetry(sectionUrl, 1)
            .let { findings ->
                Tools.gatherSeeds(
                    functionalType = FUNCTIONAL_TYPE.SECTION_OWN_PINS,
                    findings = findings,
                )
            }
            .filterIsInstance<Pin>()

        // Emitter state
        val seen = seenPinIdsExternal ?: mutableSetOf()

        // Emit initial seeds
        var emitted = 0
        val emitter = PinEmitter(options, outputRelativePath, emitDownload, seen)
        for (p in seeds) {
            // Only pins for which emitPin returns true are counted in emitted.
            if (emitter.emitPin(p)) {
                emitted += 1
            }
        }

        // Baseline for frames newer than the seeds
        val oldestAfterSeeds = controller.journal.oldestSeq() ?: 0L
        // The cursor starts one below the oldest journal frame, so the first drain includes that
        // frame. For example, oldestSeq 42 gives 41, and an empty journal (null → 0) gives -1.
        val baseline = (oldestAfterSeeds - 1).coerceAtLeast(-1L)

        var cursor = baseline
        val tokenState = TokenState() // fresh tracker for tokenRepeat

        // Mutable scan state shared with the local drain helpers
        var lastBookmark: String? = null
        var lastFeedKind: String? = null
        var framesSeen = 0
        var endOfFeed = false
        var sawPinFeed = false
        val processedFrameKeys = HashSet<String>()
        var drainRounds = 0
        var emptyDrains = 0

        var sectionScrolls = 0
        var noProgressStreak = 0
        var sawRelatedPins = false

        // --- Pre-scroll drain (immediate JSON on attach) ---
        run {
            // This drain runs before any scroll to pick up JSON captured when the page loaded.
            // Each early exit still does a tail drain and reports done=true.
            val sig = drainOnceAndClear(cursor, true)
            cursor = sig.newCursor

            if (sig.sawGraphQlPinFeed) {
                "HarvestSectionPinsStep: pre-scroll saw GraphQL PIN feed -> early stop (no scrolling needed)".sout()
                // Final wait without scrolling to catch lazy tail frames.
                finalWaitAndDrainNoScroll()

                onProgressInternal(
                    Progress(section.title ?: section.slug, emitted, sectionScrolls, true)
                )
                return
            }

            // Fast-exits for non-PIN feeds:
            if (sig.sawRelatedPins) {
                "HarvestSectionPinsStep: pre-scroll saw SECTION_RELATED_PINS signal -> stop".sout()
                finalWaitAndDrainNoScroll()
                onProgressInternal(
                    Progress(section.title ?: section.slug, emitted, sectionScrolls, true)
                )
                return
            }
            // endOfFeed is never assigned in this function, so a true value can only come from the
            // drain call above.
            if (endOfFeed) {
                "HarvestSectionPinsStep: end-of-feed reached (token end) pre-scroll".sout()
                finalWaitAndDrainNoScroll()
                onProgressInternal(
                    Progress(section.title ?: section.slug, emitted, sectionScrolls, true)
                )
                return
            }
        }

        while (true) {
            // The gate is checked again on every scroll, so a pause takes effect between scrolls.
            gate.awaitCanRun(true)

            val emittedBefore = emitted
            "HarvestSectionPinsStep: scroll #${sectionScrolls + 1} (noProgress=$noProgressStreak)".sout()
            controller.automation.scrollToBottom(1)

            // This short pause gives the scroll-triggered request time to start before the
            // network-idle wait, which has a 1 s timeout.
            delay(300L)
            WebViewWaits.waitForNetworkIdleResilient(
                controller = controller,
                gate = gate,
                timeoutMs = 1000L,
                step = "SECTION_OWN_PINS.waitForNetworkIdle(scroll)"
            )

            val sig = drainOnceAndClear(cursor, false)
            cursor = sig.newCursor
            if (sig.sawRelatedPins) {
                // Once set, this flag stays set for the rest of the walk.
                sawRelatedPins = true
            }
            sectionScrolls += 1

            // Progress means the drain raised emitted, which only happens through the drain call.
            // The first empty scroll counts straight away. Later empty scrolls get a DOM-settle
            // wait and one more drain first.
            if (emitted > emittedBefore) {
                noProgressStreak = 0
            } else if (noProgressStreak >= 1) {
                // Stalled feed: let the DOM settle and drain once more before counting a no-progress round
                runCatching {
                    // A failed DOM wait is swallowed so that the retry drain still runs.
                    WebViewWaits.waitForDomStableResilient(
                        controller,
                        gate,
                        500L,
                        4000L,
                        100L,
                        step = "SECTION_OWN_PINS.waitForDomStable"
                    )
                }
                val emittedBeforeRetry = emitted
                val retrySig = drainOnceAndClear(cursor, false)
                cursor = retrySig.newCursor
                if (retrySig.sawRelatedPins) {
                    sawRelatedPins = true
                }
                if (emitted > emittedBeforeRetry) {
                    noProgressStreak = 0
                } else {
                    noProgressStreak += 1
                }
            } else {
                noProgressStreak += 1
            }

            // Progress is reported before the stop checks, and done is true if any end signal was
            // seen. The final report repeats done=true after the tail drain.
            onProgressInternal(
                Progress(
                    section.title ?: section.slug,
                    emitted,
                    sectionScrolls,
                    endOfFeed || sawRelatedPins
                )
            )

            if (endOfFeed) {
                "HarvestSectionPinsStep: end-of-feed reached (token end)".sout()
                finalWaitAndDrainNoScroll()
                onProgressInternal(
                    Progress(section.title ?: section.slug, emitted, sectionScrolls, true)
                )
                return
            }
            if (sawRelatedPins) {
                "HarvestSectionPinsStep: stopping because SECTION_RELATED_PINS appeared".sout()
                finalWaitAndDrainNoScroll()
                onProgressInternal(
                    Progress(section.title ?: section.slug, emitted, sectionScrolls, true)
                )
                return
            }
            // A repeated token is only logged and does not stop the walk.
            if (tokenState.repeatTokenCount >= 3) {
                "HarvestSectionPinsStep: token repeated (diagnostic only; continuing)".sout()
            }

            // The walk stops after five scrolls in a row that emit no new pin.
            if (noProgressStreak >= 5) {
                "HarvestSectionPinsStep: stopping by no-progress heuristic".sout()
                finalWaitAndDrainNoScroll()
                onProgressInternal(
                    Progress(section.title ?: section.slug, emitted, sectionScrolls, true)
                )
                return
            }
        }
    }

}

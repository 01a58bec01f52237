package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import io.norlero.pinboarddownloader.data_models.FUNCTIONAL_TYPE
import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.PinterestFeedType
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.ExpectedSkipException
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.RetryableStepException
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.HarvestLoopUtils
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.NavigationUtils
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.PaginationPrimitives
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.PinEmitter
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.ReplayHelper
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.WebViewWaits
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.SectionPinsHarvestProgress
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay

/**
 * Harvests the pins of a single section: emits the seeds found in the page HTML, then scrolls
 * and drains the captured feed signals until the feed ends.
 *
 * Gets its engine controller, execution gate and replay helper only through the constructor.
 */
class HarvestSectionPinsStep(
    private val controller: WebViewEngineController,
    private val gate: ExecutionGate,
    private val replayHelper: ReplayHelper
) {

    data class Progress(
        val sectionName: String?,
        val pinsDiscovered: Int,
        val scrolls: Int,
        val ended: Boolean,
    )

    /**
     * Holds one pass's cursor, which feeds were seen, and replay tallies.
     */
    private data class DrainSignals(
        val newCursor: Long,
        val sawGraphQlPinFeed: Boolean,
        val sawRelatedPins: Boolean,
        val worthReplay: Int,
        val attemptedReplays: Int,
        val replayOk: Int,
    )

    suspend fun runTyped(
        section: Section,
        sectionUrl: String,
        options: PinterestDownloadOptions = PinterestDownloadOptions(),
        outputRelativePath: String,
        seenPinIdsExternal: MutableSet<String>? = null,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
        onProgress: (SectionPinsHarvestProgress) -> Unit,
    ) {
        runCore(
            section = section,
            sectionUrl = sectionUrl,
            options = options,
            outputRelativePath = outputRelativePath,
            seenPinIdsExternal = seenPinIdsExternal,
            emitDownload = emitDownload,
        ) { p ->
            onProgress(
                SectionPinsHarvestProgress(
                    p.sectionName,
                    p.pinsDiscovered,
                )
            )
        }
    }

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
            logTag = "HarvestSectionPinsStep"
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
        var cursor = (oldestAfterSeeds - 1).coerceAtLeast(-1L)

        val tokenState = TokenState() // fresh tracker for tokenRepeat

        // Mutable scan state shared with the local drain helpers
        var endOfFeed = false

        var sectionScrolls = 0
        var noProgressStreak = 0
        var sawRelatedPins = false

        // Lock, token and replay state shared with the local drain helpers below
        var lockedOwnFeedKey: String? = null
        var lockedOwnFeedSig: String? = null
        var acceptedOwnPages = 0
        var warnedRepeatedToken = false
        val successfullyReplayedTokenKeys = HashSet<String>()
        var dupesSkippedTotal = 0
        var holdDrainAttempts = 0

        // Records an accepted page of the section's own pin feed and tracks repeated pagination tokens.
        fun onAcceptedOwnToken(cursorStr: String?) {
            acceptedOwnPages += 1

            /**
             * Sticky: a later non-terminal cursor does not clear this flag.
             */
            if (PaginationPrimitives.isResourceTerminal(cursorStr)) endOfFeed = true

            val upd = PaginationPrimitives.updateRepeatState(
                lastToken = tokenState.lastToken,
                newToken = cursorStr,
                repeatCount = tokenState.repeatTokenCount,
            )
            /**
             * Both halves of the pair are written back so the next page is compared with this page's
             * token and count.
             */
            tokenState.lastToken = upd.first
            tokenState.repeatTokenCount = upd.second

            /**
             * Fires once per harvest because the flag is never reset here; reaching three repeats only
             * logs and leaves stopping to other heuristics.
             */
            if (!warnedRepeatedToken && tokenState.repeatTokenCount >= 3) {
                warnedRepeatedToken = true
                // Logs a six-character digest of the token instead of the token itself, or "null" when
                // there is no cursor.
                val hash6 = cursorStr?.let { Tools.sha256HexShort(it, bytesCount = 6) } ?: "null"
                val name = section.title ?: section.slug ?: section.id
                sout(
                    "SECTION_OWN_PINS: pagination token repeated (>=3). Continuing (no-progress/end heuristics will stop if needed). " +
                        "section='$name' feed=${lockedOwnFeedKey ?: "?"} tokHash=$hash6"
                )
            }
        }

        // ---- journal processor (pin + token replays) ----

        /**
         * Drains the WebView net journal since [fromCursor], replays "worth" items, processes pin responses,
         * and returns a cursor + evidence used for safe truncation.
         */
        suspend fun drainOnceAndClear(fromCursor: Long, isPreScroll: Boolean): DrainSignals {
            while (true) {
                // Each retry passes the same fromCursor, so a held drain re-reads the same journal window
                // instead of skipping ahead.
                val sig = drainAndProcess(
                    fromCursor,
                    emitter,
                    isPreScroll,
                    { lockedOwnFeedKey },
                    { v -> lockedOwnFeedKey = v },
                    { v -> lockedOwnFeedSig = v },
                    { emitted += 1 },
                    ::onAcceptedOwnToken,
                    successfullyReplayedTokenKeys,
                    { dupesSkippedTotal++ }
                )

                // Detect the failure-signature:
                // - we attempted to replay candidates
                // - but none succeeded
                val hadReplayAttempts = sig.attemptedReplays > 0
                // A drain with no replay candidates never counts as failed, even when replayOk is
                // zero.
                val nothingReplayed = sig.replayOk == 0

                // Holds at most twice (attempt counter 0 and 1), so one call runs up to three drains
                // before giving up and moving on.
                if (hadReplayAttempts && nothingReplayed && holdDrainAttempts < 2) {
                    // Report a suspected network issue once per hold-loop start.
                    if (holdDrainAttempts == 0) {
                        // A failing report must not abort the drain, so its exception is dropped.
                        runCatching { gate.reportSuspectedNetworkIssue() }
                    }

                    holdDrainAttempts++

                    sout(
                        "SECTION_OWN_PINS drain: HOLD (attempted=${sig.attemptedReplays}, worth=${sig.worthReplay}, replayOk=0) " +
                            "attempt=$holdDrainAttempts/2 cursor=$fromCursor newCursor=${sig.newCursor}"
                    )

                    // Wait until the gate allows running, pause briefly, then drain again.
                    gate.awaitCanRun(true, true)
                    delay(600) // keep small
                    continue
                } else {

                    // Both paths reset the hold counter and clear the journal up to newCursor + 1, so
                    // items from failed replays are not drained again.
                    if (hadReplayAttempts && nothingReplayed) {
                        sout(
                            "SECTION_OWN_PINS drain: WARNING giving up after HOLD attempts (attempted=${sig.attemptedReplays}, " +
                                "worth=${sig.worthReplay}, replayOk=0). Continuing; some items may be missed. " +
                                "cursor=$fromCursor newCursor=${sig.newCursor}"
                        )
                    }

                    // reset counters for next time
                    holdDrainAttempts = 0
                    // Clear any events up to the consumer cursor
                    // We still clear even if replays failed
                    controller.journal.clearAllBeforeSeq(sig.newCursor + 1)
                    return sig
                }
            }
        }

        /**
         * Final no-scroll pass: drains once from the current cursor (not as pre-scroll)
         * and stores the returned cursor.
         */
        suspend fun finalWaitAndDrainNoScroll() {
            this.finalWaitAndDrainNoScroll { cursor = drainOnceAndClear(cursor, false).newCursor }
        }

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
            // endOfFeed is set only by onAcceptedOwnToken, so a true value can only come from the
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
                stepName = "SECTION_OWN_PINS.waitForNetworkIdle(scroll)"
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
                        stepName = "SECTION_OWN_PINS.waitForDomStable"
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

    private suspend fun finalWaitAndDrainNoScroll(
        drainOnceAndClear: suspend () -> Unit,
    ) {
        HarvestLoopUtils.finalWaitAndDrainNoScroll(
            controller = controller,
            drain = drainOnceAndClear,
        )
    }

    /**
     * Drains journal entries from [cursor], replays worthwhile ones (skipping duplicates),
     * locks to the first SECTION_OWN_PINS feed key seen, and emits pins from accepted feeds.
     *
     * GraphQL pin-shaped feeds are reported as preScrollSeen only when [isPreScroll] is set.
     */
    private suspend fun drainAndProcess(
        cursor: Long,
        emitter: PinEmitter,
        isPreScroll: Boolean,
        // Lock state
        lockedOwnFeedKey: () -> String?,
        setLockedOwnFeedKey: (String?) -> Unit,
        setLockedOwnFeedSig: (String?) -> Unit,
        // Callbacks
        onNewPin: (() -> Unit)?,
        onAcceptedOwnToken: ((String?) -> Unit)?,
        successfullyReplayedTokenKeys: MutableSet<String>,
        onDupeSkipped: () -> Unit
    ): DrainSignals {
        val drain = controller.journal.readSince(cursor, false)
        val entries = drain.entries
        if (entries.isEmpty()) {
            // The cursor still advances when nothing new was read.
            return DrainSignals(drain.newCursor, false, false, 0, 0, 0)
        }

        val initUrlCount = LinkedHashMap<String, Int>()
        var worth = 0
        var attempted = 0
        var replayed = 0
        var accepted = 0
        var dupeSkipped = 0
        var graphqlSeenDuringSection = false
        var lockMismatchSeen = false

        for (e in entries) {
            // The gate is checked before each entry, so a pause takes effect in the middle of a
            // drain.
            gate.awaitCanRun(true)
            if (!Tools.isWorthReplayingForFeed(e)) continue
            worth++

            val initId = Tools.getInitialIdentifierId(e.url)
            sout("SectionPins drain: worth replay -> $initId")

            val tok = Tools.tokenKeyForJournalEntry(e)
            // Tokens already replayed in this or an earlier drain are skipped; blank or null
            // tokens are never deduplicated.
            if (!tok.isNullOrBlank() && successfullyReplayedTokenKeys.contains(tok)) {
                dupeSkipped++
                onDupeSkipped()
                // Only the first three duplicate skips of each drain are logged.
                if (dupeSkipped <= 3) {
                    sout("SectionPins drain: dupe skip tokenKey=$tok")
                }
                continue
            }

            attempted++
            val r = replayHelper.replayAndParse(e) ?: continue
            replayed++
            runCatching {
                // The token is recorded only after a replay parses, so an entry whose replay
                // returned null can be tried again in a later drain.
                if (!tok.isNullOrBlank()) successfullyReplayedTokenKeys.add(tok)
            }

            val ft = r.feedInfo.feedType
            val feedKey = "${r.initialId}|$ft|p=${Tools.sha256HexShort(r.feedInfo.feedPath, 6)}"
            initUrlCount[feedKey] = (initUrlCount[feedKey] ?: 0) + 1

            // Emit from SECTION_OWN_PINS feeds
            if (ft == PinterestFeedType.PIN) {
                // Ignore GraphQL pin-shaped noise
                if (r.initialId == "GraphQL") {
                    graphqlSeenDuringSection = true // reported only during pre-scroll; always counts as mismatch
                    lockMismatchSeen = true
                    continue
                }

                val lockedKey = lockedOwnFeedKey()
                if (lockedKey == null) {
                    // Only non-GraphQL pin-shaped feeds acquire the lock.
                    setLockedOwnFeedKey(r.feedKey)
                    setLockedOwnFeedSig(r.initialId + "|PIN|p=" + Tools.sha256HexShort(r.feedInfo.feedPath, 6))
                    sout("HarvestSectionPinsStep: locked SECTION_OWN_PINS feed (resource-style)")
                } else if (r.feedKey != lockedKey) {
                    lockMismatchSeen = true
                    continue
                }

                val pins = r.entities.filterIsInstance<Pin>() //Filter Pins
                // A feed counts as accepted even when it holds no pins.
                accepted++
                for (pin in pins) {
                    if (emitter.emitPin(pin) && onNewPin != null) {
                        onNewPin()
                    }
                }

                // Only accepted feeds report their pagination token, which may be null.
                onAcceptedOwnToken?.invoke(r.paginationToken)
            }
        }

        // At most six feed keys are shown; the rest are cut off.
        val preview = initUrlCount.entries.joinToString(prefix = "[", postfix = "]", limit = 6) { "${it.key}:${it.value}" }
        sout("SectionPins drain: entries=${entries.size} worth=$worth attempted=$attempted accepted=$accepted dupesSkipped=$dupeSkipped feeds=$preview")

        return DrainSignals(
            drain.newCursor,
            if (isPreScroll) graphqlSeenDuringSection else false,
            lockMismatchSeen,
            worth,
            attempted,
            replayed
        )
    }

    // Parses the SSR findings of the current page; later attempts reload the url first.
    // Timeouts count as a failed attempt, other cancellations are rethrown.
    private suspend fun parseHtmlFindingsWithReloadRetry(
        url: String,
        retries: Int = 1,
    ): HtmlSSRFindings {
        var lastError: Throwable? = null
        // With the default retries = 1 this gives 2 attempts. A zero or negative value still gives
        // exactly one.
        val attempts = (retries + 1).coerceAtLeast(1)
        for (attempt in 1..attempts) {
            gate.awaitCanRun(true)
            if (attempt > 1) {
                sout("HarvestSectionPinsStep: SSR parse failed; reloading once (attempt $attempt/$attempts)")
                NavigationUtils.loadAndWaitStableWithRetry(
                    controller,
                    gate,
                    url,
                    0,
                    logTag = "HarvestSectionPinsStep",
                )
            }
            try {
                val findings = Tools.parseHtmlFindings(controller = controller)
                if (findings == null) {
                    sout("HarvestSectionPinsStep: SSR parse returned null (attempt $attempt/$attempts)")
                    // A null result uses up the attempt without recording an error.
                    continue
                }
                return findings
            } catch (ce: CancellationException) {
                // TimeoutCancellationException is itself a CancellationException, so it has to be
                // singled out here. Any other cancellation is rethrown so coroutine cancellation
                // still propagates instead of being swallowed by the Throwable catch below.
                if (ce !is TimeoutCancellationException) throw ce
                sout("HarvestSectionPinsStep: SSR parse threw (attempt $attempt/$attempts): ${ce.message}")
                lastError = ce
            } catch (t: Throwable) {
                sout("HarvestSectionPinsStep: SSR parse threw (attempt $attempt/$attempts): ${t.message}")
                lastError = t
            }
        }
        // If every attempt returned null, lastError stays null and the message ends in "(null)".
        throw RetryableStepException("Failed to parse page (SSR); please retry. (${lastError?.message})", lastError)
    }

    // --- helpers ---
    // Formats a map entry as "key xvalue".
    private val Map.Entry<*, *>.entryLabel: CharSequence get() = "$key x$value"
}

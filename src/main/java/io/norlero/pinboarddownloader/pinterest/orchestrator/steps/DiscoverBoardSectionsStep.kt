/*
 * Discovers a board's sections by seeding them from server-rendered findings, then repeatedly
 * scrolling the WebView, reading new entries from the controller's network journal, replaying
 * those worth replaying and collecting Section entities from the first section feed it locks onto.
 * runTyped sets up fresh state and delegates to runCore, which runs the scroll loop and its stop
 * rules and calls drainOnce through a local wrapper that retries and trims the journal. Across one
 * run they share a journal cursor, the locked feed key, a set of token keys already replayed
 * successfully, and the lists in CoreState. Along the way, own-pin requests are stashed as OkHttp
 * requests and returned together with the sections.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.FUNCTIONAL_TYPE
import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.pinterest.PinterestFeedType
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.StashedOkHttpRequest
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.HarvestLoopUtils
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.PaginationPrimitives
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.ReplayHelper
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.WebViewWaits
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardSectionsDiscoveryProgress
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardSectionsDiscoveryResult
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController
import io.norlero.webviewengine.util.toOkHttpRequestOrNull
import kotlinx.coroutines.delay

/**
 * Board Sections discovery step.
 */
class DiscoverBoardSectionsStep(
    private val controller: WebViewEngineController,
    private val gate: ExecutionGate,
    private val replayHelper: ReplayHelper,
) {

    /**
     * Inputs plus the two result lists, which runCore and drainOnce append to in place; runTyped
     * copies them only once the whole run has finished.
     */
    private data class CoreState(
        val boardInfo: Board?,
        val ssrFindings: HtmlSSRFindings?,
        val sections: MutableList<Section>,
        val stashedOwnPins: MutableList<StashedOkHttpRequest>,
    )

    /**
     * Mutable pagination bookkeeping written only by onToken; repeatTokenCount comes from
     * PaginationPrimitives.updateRepeatState and, once it reaches 3, triggers a single log line
     * rather than a stop.
     */
    private data class TokenState(
        var lastToken: String? = null,
        var repeatTokenCount: Int = 0,
    )

    /**
     * Each call builds fresh CoreState, so nothing carries over between runs; the progress adapter
     * drops the scroll count that runCore reports.
     */
    suspend fun runTyped(
        boardInfo: Board?,
        ssrFindings: HtmlSSRFindings?,
        onProgress: (BoardSectionsDiscoveryProgress) -> Unit,
        shouldStop: () -> Boolean = { false },
    ): BoardSectionsDiscoveryResult {
        val core = CoreState(boardInfo, ssrFindings, mutableListOf(), mutableListOf())

        runCore(
            core = core,
            onProgressInternal = { sectionsFound, stashedCount, _ ->
                onProgress(
                    BoardSectionsDiscoveryProgress(
                        sectionsFound,
                        stashedCount,
                    )
                )
            },
            shouldStop = shouldStop,
        )

        // toList makes new lists, so the returned result is not affected by any later change to
        // the working lists.
        return BoardSectionsDiscoveryResult(
            core.sections.toList(),
            core.stashedOwnPins.toList(),
        )
    }

    /**
     * Unified core:
     *  - SSR seeds
     *  - scroll -> drain -> replay -> accumulate
     *  - stops on user request, target count, terminal token, soft stops or after N no-progress scrolls
     *  - final wait + drain without scrolling
     */
    private suspend fun runCore(
        core: CoreState,
        onProgressInternal: (sectionsFound: Int, stashedCount: Int, scrollsDone: Int) -> Unit,
        shouldStop: () -> Boolean,
    ) {
        gate.awaitCanRun(requiresForeground = true)

        // Skips only when the count is exactly 0; a null board or null section_count compares
        // unequal to 0, so discovery then runs without a target.
        if (core.boardInfo?.section_count == 0) {
            "DiscoverBoardSectionsStep: board.section_count == 0, skipping discovery".sout()
            onProgressInternal(core.sections.size, core.stashedOwnPins.size, 0)
            return
        }

        // target from SSR board
        val targetSectionCount = core.boardInfo?.section_count?.takeIf { it > 0 }

        "DiscoverBoardSectionsStep: start (ssrSections=${core.ssrFindings?.sections?.size ?: 0})".sout()

        // Waiting for one second of network idle lets requests from the initial page load land in
        // the journal before the first read.
        WebViewWaits.waitForNetworkIdleResilient(
            controller = controller,
            gate = gate,
            idleMs = 1000,
            stepName = "BOARD_SECTIONS.waitForNetworkIdle(start)",
        )

        val addedSeeds = Tools.gatherSeeds(
            functionalType = FUNCTIONAL_TYPE.BOARD_SECTIONS,
            findings = core.ssrFindings
        )

        // gatherSeeds may return other entity types, so only Sections are kept, and ids already
        // present are not added twice.
        addedSeeds.filterIsInstance<Section>().forEach { s ->
            if (core.sections.none { it.id == s.id }) core.sections.add(s)
        }

        onProgressInternal(core.sections.size, core.stashedOwnPins.size, 0)

        // Starts one below the oldest journal seq so the first readSince(cursor)
        // includes that oldest entry, e.g. oldest 42 gives cursor 41. An empty journal gives -1,
        // so reading starts from the beginning.
        var cursor = controller.journal.oldestSeq()
            ?.let { (it - 1L).coerceAtLeast(-1L) }
            ?: -1L

        val tokenState = TokenState()
        var ended = false
        var lockedSectionsFeedKey: String? = null
        var lockedSectionsFeedSig: String? = null

        // Lives for the whole run, so a page whose replay succeeded in an earlier drain is skipped
        // when its entry shows up again.
        val successfullyReplayedTokenKeys = hashSetOf<String>()
        var dupesSkippedTotal = 0
        // Counts consecutive HOLD retries; it is reset to 0 after any drain that is not retried,
        // so every later drain starts with two retries again.
        var holdDrainAttempts = 0

        // Marks the feed as ended on a terminal token and updates the repeat counter; only pages
        // from the locked section feed call this.
        fun onToken(token: String?) {
            if (PaginationPrimitives.isResourceTerminal(token)) {
                ended = true
            }

            val (newLast, newCount) = PaginationPrimitives.updateRepeatState(
                tokenState.lastToken,
                token,
                tokenState.repeatTokenCount
            )

            tokenState.lastToken = newLast
            tokenState.repeatTokenCount = newCount
        }

        // Wraps drainOnce with a retry for failed replays, then moves the cursor forward and trims
        // the journal; every drain in runCore goes through here.
        suspend fun drainOnceAndClear(): DrainOnceResult {

            val result = drainOnce(
                core = core,
                cursor = cursor,
                lockedSectionsFeedKey = { lockedSectionsFeedKey },
                setLockedSectionsFeedKey = { lockedSectionsFeedKey = it },
                setLockedSectionsFeedSig = { lockedSectionsFeedSig = it },
                onToken = ::onToken,
                successfullyReplayedTokenKeys = successfullyReplayedTokenKeys,
                onDupeSkipped = { dupesSkippedTotal++ }
            )

            // HOLD: replays were attempted but none succeeded -> wait for the gate and drain again (max 2 attempts)
            if (result.attemptedReplays > 0 && result.replayOk == 0 && holdDrainAttempts < 2) {

                // The suspected network issue is reported only on the first retry of a series, and
                // any failure of that report is swallowed.
                if (holdDrainAttempts == 0) {
                    runCatching { gate.reportSuspectedNetworkIssue() }
                }

                holdDrainAttempts++

                ("BOARD_SECTIONS drain: HOLD (attempted=${result.attemptedReplays}, worth=${result.worthReplay}, replayOk=0) " +
                        "attempt=$holdDrainAttempts/2 cursor=$cursor newCursor=${result.newCursor}").sout()

                // Unlike the other gate waits, this one also requires network before retrying.
                gate.awaitCanRun(requiresForeground = true, requiresNetwork = true)

                // short cooldown before draining again
                delay(600)

                // The retry rereads the same window because the cursor has not moved and the
                // journal is not yet cleared. Example: the first drain fails (counter becomes 1),
                // the retry fails (counter becomes 2), and a third drain that also fails falls
                // through with the warning, so one series makes at most three drains.
                return drainOnceAndClear()
            }

            if (result.attemptedReplays > 0 && result.replayOk == 0 && holdDrainAttempts >= 2) {
                "BOARD_SECTIONS drain: WARNING giving up after HOLD attempts (attempted=${result.attemptedReplays}, worth=${result.worthReplay}, replayOk=0). Continuing; some items may be missed. cursor=$cursor newCursor=${result.newCursor}".sout()
            }

            holdDrainAttempts = 0
            cursor = result.newCursor
            result.drainLog.sout()

            // Drops journal entries with a seq below cursor + 1, i.e. the window just processed,
            // so later reads only see new traffic.
            controller.journal.clearAllBeforeSeq(cursor + 1)
            return result
        }

        var repeatLogged = false

        // Drains the requests from page load before any scroll, so the target check and feed
        // detection below can stop without scrolling.
        val pre = drainOnceAndClear()
        onProgressInternal(core.sections.size, core.stashedOwnPins.size, 0)

        // The target can already be met from SSR seeds plus the first drain; one final wait and
        // drain still runs to pick up stragglers.
        if (targetSectionCount != null && core.sections.size >= targetSectionCount) {
            "DiscoverBoardSectionsStep: target reached pre-scroll (target=$targetSectionCount found=${core.sections.size})".sout()

            HarvestLoopUtils.finalWaitAndDrainNoScroll(
                controller = controller,
            ) {
                drainOnceAndClear()
            }

            onProgressInternal(core.sections.size, core.stashedOwnPins.size, 0)
            return
        }

        // A pin feed with no sections feed on page load means there is no section feed to scroll,
        // so the result stays at whatever the seeds and first drain gave.
        if (pre.sawPinFeed && !pre.sawSectionFeed) {
            "DiscoverBoardSectionsStep: pre-scroll saw PIN feed but NO section feed -> stop (SSR-only sections)".sout()

            // same final wait + final drain, without scrolling
            HarvestLoopUtils.finalWaitAndDrainNoScroll(
                controller = controller,
            ) {
                drainOnceAndClear()
            }

            onProgressInternal(core.sections.size, core.stashedOwnPins.size, 0)
            return
        }

        // noProgressStreak counts rounds that added no sections; 3 gives the soft stop once a
        // section feed is locked, and 5 gives the hard stop below.
        var noProgressStreak = 0
        val softStopNoProgress = 3
        var scrollsDone = 0

        // Each round scrolls, waits for network idle and drains; shouldStop is checked after the
        // gate, after the waits and after each drain, so a stop request ends the loop without
        // another scroll.
        while (true) {
            gate.awaitCanRun(requiresForeground = true)

            if (shouldStop()) {
                "DiscoverBoardSectionsStep: stop requested by user".sout()
                break
            }

            val beforeSize = core.sections.size
            var sawPinFeedThisRound = false

            "DiscoverBoardSectionsStep: scroll #${scrollsDone + 1} (noProgress=$noProgressStreak)".sout()

            controller.automation.scrollToBottom(steps = 1)

            // A short pause gives the scroll-triggered requests time to start before the idle wait
            // begins.
            delay(300)

            WebViewWaits.waitForNetworkIdleResilient(
                controller = controller,
                gate = gate,
                idleMs = 1000,
                stepName = "BOARD_SECTIONS.waitForNetworkIdle(scroll)",
            )

            if (shouldStop()) {
                "DiscoverBoardSectionsStep: stop requested by user (after scroll)".sout()
                break
            }
            val afterDrain = drainOnceAndClear()
            sawPinFeedThisRound = sawPinFeedThisRound || afterDrain.sawPinFeed

            // Counts only scrolls whose drain ran; a stop request before the drain leaves the
            // count unchanged.
            scrollsDone++

            if (shouldStop()) {
                "DiscoverBoardSectionsStep: stop requested by user (after drain)".sout()
                break
            }

            val afterSize = core.sections.size

            // The first empty round just raises the streak; from the second on, an extra
            // DOM-stable wait and drain runs, and new sections from it reset the streak. Example:
            // streak 0 with no gain becomes 1; the next empty round also gains nothing in its
            // extra drain, so the streak becomes 2.
            if (afterSize > beforeSize) {
                noProgressStreak = 0
            } else if (noProgressStreak >= 1) {
                // repeated no progress: let the DOM settle, then drain once more
                runCatching {
                    // Wrapped in runCatching so a failing wait does not abort the step; the drain
                    // below runs either way.
                    WebViewWaits.waitForDomStableResilient(
                        controller,
                        gate,
                        500L,
                        4000L,
                        100L,
                        stepName = "BOARD_SECTIONS.waitForDomStable",
                    )
                }

                val beforeDomDrain = core.sections.size
                val domDrain = drainOnceAndClear()
                sawPinFeedThisRound = sawPinFeedThisRound || domDrain.sawPinFeed

                if (core.sections.size > beforeDomDrain) {
                    noProgressStreak = 0
                } else {
                    noProgressStreak++
                }

                if (shouldStop()) {
                    "DiscoverBoardSectionsStep: stop requested by user (after dom-stable drain)".sout()
                    break
                }
            } else {
                noProgressStreak++
            }

            onProgressInternal(core.sections.size, core.stashedOwnPins.size, scrollsDone)

            // The target is checked only after a full round, so one round's sections can push the
            // count past the target.
            if (targetSectionCount != null && core.sections.size >= targetSectionCount) {
                "DiscoverBoardSectionsStep: target reached (target=$targetSectionCount found=${core.sections.size})".sout()
                break
            }

            // ended is set inside drainOnce through onToken when the locked feed returns a
            // terminal token.
            if (ended) {
                "DiscoverBoardSectionsStep: end-of-feed reached (token end)".sout()
                break
            }

            // repeatLogged makes sure this warning is printed only once per run.
            if (!repeatLogged && tokenState.repeatTokenCount >= 3) {
                ("BOARD_SECTIONS: pagination token repeated (>=3). Continuing (no-progress/end heuristics will stop if needed). feed=" +
                        (lockedSectionsFeedSig ?: "?")).sout()
                repeatLogged = true
            }

            // A pin feed seen this round while no section feed is locked yet stops the loop at
            // once.
            if (lockedSectionsFeedKey == null && sawPinFeedThisRound) {
                "DiscoverBoardSectionsStep: early soft stop (saw PIN feed but no SECTION feed yet)".sout()
                break
            }

            // Needs a locked section feed, at least 3 empty rounds and a pin feed in this round;
            // the hard stop below applies whatever feeds were seen.
            if (lockedSectionsFeedKey != null && noProgressStreak >= softStopNoProgress && sawPinFeedThisRound) {
                "DiscoverBoardSectionsStep: soft stop (no section progress + saw PIN feed)".sout()
                break
            }

            if (noProgressStreak >= 5) {
                "DiscoverBoardSectionsStep: stopping by no-progress heuristic".sout()
                break
            }
        }

        // Runs after every exit from the loop, including user stops, so requests fired by the last
        // scroll are still drained.
        HarvestLoopUtils.finalWaitAndDrainNoScroll(
            controller = controller,
        ) {
            drainOnceAndClear()
        }

        onProgressInternal(core.sections.size, core.stashedOwnPins.size, scrollsDone)
        ("DiscoverBoardSectionsStep: end sections=${core.sections.size} scrolls=$scrollsDone ended=$ended " +
                "lockedFeed=${lockedSectionsFeedKey != null}").sout()
    }

    /**
     * Summary of one journal window; the three replay counters drive the HOLD retry, and the feed
     * flags drive the early stops in runCore.
     */
    private data class DrainOnceResult(
        val newCursor: Long,
        val sawSectionFeed: Boolean,   // "READ"
        val sawPinFeed: Boolean,       // "SEE" (even if not replayed)
        val worthReplay: Int,
        val attemptedReplays: Int,
        val replayOk: Int,             // "ACTUALLY REPLAY"
        val drainLog: String,
    )

    /**
     * Walks the journal window after cursor: classifies each entry by its URL resource, skips
     * entries not worth replaying, stashes own-pin requests, skips token keys already replayed,
     * then replays and parses the rest, keeping sections only from the locked feed.
     */
    private suspend fun drainOnce(
        core: CoreState,
        cursor: Long,
        lockedSectionsFeedKey: () -> String?,
        setLockedSectionsFeedKey: (String) -> Unit,
        setLockedSectionsFeedSig: (String) -> Unit,
        onToken: (String?) -> Unit,

        successfullyReplayedTokenKeys: MutableSet<String>,
        onDupeSkipped: () -> Unit,
    ): DrainOnceResult {
        /**
         * dequeue = false leaves the entries in place so a HOLD retry can read them again; the
         * caller removes them with clearAllBeforeSeq.
         */
        val drain = controller.journal.readSince(cursor = cursor, dequeue = false)

        val newCursor = drain.newCursor
        val entries = drain.entries

        /**
         * An empty window has zero attempted replays, so it never causes a HOLD retry, but its
         * newCursor is still used.
         */
        if (entries.isEmpty()) {
            return DrainOnceResult(
                newCursor = newCursor,
                sawSectionFeed = false,
                sawPinFeed = false,
                worthReplay = 0,
                attemptedReplays = 0,
                replayOk = 0,
                drainLog = "Sections drain: entries=0 worth=0 accepted=0 dupesSkipped=0 stashed=${core.stashedOwnPins.size}"
            )
        }

        var worth = 0
        var accepted = 0
        var replayOk = 0

        var sawSectionFeed = false
        var sawPinFeed = false

        var dupesSkipped = 0
        var attemptedReplays = 0

        for (e in entries) {

            // Checked before each entry, since every replay below is a network call.
            gate.awaitCanRun(requiresForeground = true)
            val resource = Tools.getInitialIdentifierId(e.url)

            // These URL-based flags are set before the worth check, so a feed counts as seen even
            // when its entry is never replayed.
            if (resource == "BoardSectionsResource") sawSectionFeed = true
            if (resource == "BoardFeedResource" || resource == "BoardContentRecommendationResource") sawPinFeed = true

            val worthReplay = Tools.isWorthReplayingForFeed(e)
            if (!worthReplay) continue
            worth++
            "Sections drain: worth replay -> $resource".sout()

            // stash own-pin requests (not GraphQL / recommendations / sections); a known tokenKey is stashed only once
            if (!resource.isNullOrBlank() &&
                resource != "GraphQL" &&
                resource != "BoardContentRecommendationResource" &&
                resource != "BoardSectionsResource"
            ) {
                // Stashed only when the entry converts to an OkHttp request; entries with a token
                // key are added once per key, while entries without one are appended each time
                // they are read.
                val req = e.toOkHttpRequestOrNull()
                if (req != null) {
                    val tk = Tools.tokenKeyFromCapturedRequest(e.url, e.body)
                    if (tk != null) {
                        val isDup = core.stashedOwnPins.any { it.tokenKey == tk }
                        if (!isDup) core.stashedOwnPins.add(StashedOkHttpRequest(request = req, tokenKey = tk))
                    } else {
                        core.stashedOwnPins.add(StashedOkHttpRequest(request = req, tokenKey = null))
                    }
                }
            }
            // This key comes from a different helper than the stash key above, so stash dedupe and
            // replay dedupe are tracked separately; a null or blank key is never treated as a
            // duplicate.
            val tk = Tools.tokenKeyForJournalEntry(e)
            if (!tk.isNullOrBlank() && successfullyReplayedTokenKeys.contains(tk)) {
                dupesSkipped++
                onDupeSkipped()
                // log only the first few dupe skips
                if (dupesSkipped <= 3) {
                    "Sections drain: dupe skip tokenKey=$tk".sout()
                }
                continue
            }
            // Counted before the replay; when replayAndParse returns null, replayOk stays behind,
            // and that gap is what triggers the caller's HOLD retry.
            attemptedReplays++

            val parsedNow = replayHelper.replayAndParse(e) ?: continue
            replayOk++
            // token keys are remembered only after a successful replay
            runCatching {
                if (!tk.isNullOrBlank()) successfullyReplayedTokenKeys.add(tk)
            }

            when (parsedNow.feedInfo.feedType) {
                PinterestFeedType.SECTION -> {
                    sawSectionFeed = true
                    // lock on section feed once
                    val lockedKey = lockedSectionsFeedKey()
                    // The first parsed section feed becomes the locked one; pages from any other
                    // feed key are skipped without being counted as accepted or feeding onToken.
                    // The signature pairs the initial id with a six-character hash of the feed
                    // path and is used only in log lines.
                    if (lockedKey == null) {
                        setLockedSectionsFeedKey(parsedNow.feedKey)
                        setLockedSectionsFeedSig(
                            parsedNow.initialId + "|SECTION|p=" + Tools.sha256HexShort(
                                parsedNow.feedInfo.feedPath,
                                6
                            )
                        )
                        "DiscoverBoardSectionsStep: locked BOARD_SECTIONS feedKey".sout()
                    } else {
                        if (parsedNow.feedKey != lockedKey) continue
                    }
                    // accepted counts only pages from the locked feed; sections in them are
                    // deduplicated by id against those found so far.
                    accepted++
                    parsedNow.entities.forEach { e2 ->
                        if (e2 is Section && core.sections.none { it.id == e2.id }) {
                            core.sections.add(e2)
                        }
                    }

                    // Only the locked feed's pagination token updates ended and the repeat
                    // counter.
                    onToken(parsedNow.paginationToken)
                }

                // A parsed pin page also sets sawPinFeed, even when the URL alone did not identify
                // it as a pin feed.
                PinterestFeedType.PIN -> {
                    sawPinFeed = true
                }

                else -> {
                    //ignore anything else
                }
            }
        }

        /**
         * Summary line printed by the caller after the drain is accepted, with counts for this
         * window and the stash size for the whole run.
         */
        val drainLog =
            "Sections drain: entries=${entries.size} worth=$worth attempted=$attemptedReplays accepted=$accepted dupesSkipped=$dupesSkipped stashed=${core.stashedOwnPins.size}"

        return DrainOnceResult(
            newCursor = newCursor,
            sawSectionFeed = sawSectionFeed,
            sawPinFeed = sawPinFeed,
            worthReplay = worth,
            attemptedReplays = attemptedReplays,
            replayOk = replayOk,
            drainLog = drainLog
        )
    }
}

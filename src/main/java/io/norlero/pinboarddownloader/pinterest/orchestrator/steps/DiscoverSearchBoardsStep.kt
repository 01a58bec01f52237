/*
 * Collects boards for a search query from a WebView session into a list capped at a target count.
 * runTyped builds a CoreState and forwards only board counts to its caller, while runCore does the
 * work: it seeds boards from SSR findings, scrolls the page, and repeatedly drains the
 * controller's request journal. Each drain replays worth-replaying entries through replayHelper
 * and merges boards only from the first BOARD feed it locks onto. The journal cursor, seen-token
 * set, repeat state and stop flags are locals of one runCore call, shared by its nested functions.
 * Each completed drain moves the cursor forward and clears older journal entries, so entries are
 * not read again after that.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.FUNCTIONAL_TYPE
import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.pinterest.PinterestFeedType
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.HarvestLoopUtils
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.PaginationPrimitives
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.ReplayHelper
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.WebViewWaits
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardsDiscoveryProgress
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardsDiscoveryResult
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController
import kotlinx.coroutines.delay

/**
 * Discovers boards related to a search query by:
 * 1) Seeding from SSR (if present)
 * 2) Scrolling to trigger feed requests and draining the journal
 * 3) Replaying feed requests and accepting boards from the first locked board feed
 * 4) Stopping on target, terminal token, a second board feed or no progress, and returning a BoardsDiscoveryResult
 */
class DiscoverSearchBoardsStep(
    private val controller: WebViewEngineController,
    private val gate: ExecutionGate,
    private val replayHelper: ReplayHelper
) {

    /**
     * Core search-boards harvest loop.
     *
     * @param targetCount requested number of boards
     * @param onProgressInternal progress callback
     */
    private suspend fun runCore(
        core: CoreState,
        targetCount: Int,
        onProgressInternal: (Progress) -> Unit,
        shouldStop: () -> Boolean
    ) {
        // Ensure we are allowed to run before any WebView/network-critical work.
        gate.awaitCanRun(requiresForeground = true)

        sout("DiscoverSearchBoardsStep: start (ssrBoards=${core.ssrFindings?.boards?.size ?: 0})")
        // Waits for a 1000 ms network-idle window before seeding and the first drain, so the
        // page's initial requests have settled.
        WebViewWaits.waitForNetworkIdleResilient(
            controller,
            gate,
            1000L,
            stepName = "SEARCH_BOARDS.waitForNetworkIdle(start)"
        )
        // Seed from SSR boards if present
        Tools.gatherSeeds(FUNCTIONAL_TYPE.SEARCH_BOARDS, core.ssrFindings).forEach { any ->
            val b = any as? Board ?: return@forEach
            // Dedupes by id with a linear scan, so SSR boards keep their original order at the
            // head of the list.
            if (core.boards.none { it.id == b.id }) {
                core.boards += b
            }
        }

        // The first progress report counts only SSR seeds, with zero scrolls.
        onProgressInternal(
            Progress(
                boardsFound = core.boards.size,
                scrolls = 0,
                ended = false,
                reason = null
            )
        )

        // ----------------------------
        // Drain + parse plumbing
        // ----------------------------
        var journalCursor = ((controller.journal.oldestSeq() ?: 0L) - 1L).coerceAtLeast(-1L)
        // boardsFeedKey, stableResourceName and pageKey stay null until the first BOARD replay
        // parses, and are then set together exactly once.
        var boardsFeedKey: String? = null
        // Chooses which terminal-token rule isTerminalToken applies.
        var stableResourceName: String? = null
        // Used only in log text.
        var pageKey: String? = null
        // Makes the repeated-token message print at most once per run.
        var loggedRepeat = false

        // Holds token keys of entries whose replay parsed. A key is added only after a successful
        // parse, so a failed replay does not block a later entry with the same key.
        val seenTokens = HashSet<String>()
        // Counts dupes across all drains, while the per-drain `skipped` count resets on each pass;
        // only the empty-drain log reports this total.
        var tokenSkips = 0
        // Counts consecutive HOLD re-reads of one snapshot and is reset once a drain completes.
        var holdAttempts = 0
        val tokenState = TokenState()
        var terminalTokenSeen = false
        var secondFeedSeen = false
        // Caps dupe-skip log lines per drain pass, not per run.
        val tokenLogPrintLimit = 3

        // Under GraphQL, only a non-null blank token is terminal: "" or " " ends the feed, while
        // null does not. Other resources defer to PaginationPrimitives.
        fun isTerminalToken(token: String?): Boolean {
            // GraphQL: empty string means terminal
            return when (stableResourceName) {
                "GraphQL" -> token != null && token.isBlank()
                else -> PaginationPrimitives.isResourceTerminal(token)
            }
        }

        // Called only for pages of the locked BOARD feed, so other feeds never set
        // terminalTokenSeen or touch repeat state.
        fun onAcceptedPage(tok: String?) {
            if (isTerminalToken(tok)) {
                terminalTokenSeen = true
            }

            // Returns a pair of the token to remember and the updated repeat count, unpacked into
            // tokenState below.
            val newState = PaginationPrimitives.updateRepeatState(
                lastToken = tokenState.lastToken,
                newToken = tok,
                repeatCount = tokenState.repeatTokenCount
            )
            tokenState.lastToken = newState.first
            tokenState.repeatTokenCount = newState.second

            // Reaching three repeats only logs; stopping is left to the no-progress and terminal
            // checks.
            if (!loggedRepeat && tokenState.repeatTokenCount >= 3) {
                loggedRepeat = true
                sout(
                    "SEARCH_BOARDS: pagination token repeated (>=3). Continuing (no-progress/end heuristics will stop if needed). feed=${pageKey ?: "?"} tokHash=${
                        tok?.let {
                            Tools.sha256HexShort(
                                it,
                                6
                            )
                        } ?: "null"
                    }"
                )
            }
        }

        // Reads every journal entry after journalCursor, replays the ones worth replaying, and
        // merges boards from the locked feed. The loop only repeats when a HOLD re-reads the same
        // cursor, and each other path returns.
        suspend fun drainOnceAndClearUpdateCursor(): DrainSignals {
            while (true) {
                val snap = controller.journal.readSince(journalCursor, false)

                // On an empty read, journalCursor is not advanced and nothing is cleared; the
                // returned newCursor is not read by the callers.
                if (snap.entries.isEmpty()) {
                    return DrainSignals(
                        newCursor = snap.newCursor,
                        sawSecondBoardFeed = false,
                        worthReplay = 0,
                        attemptedReplays = 0,
                        replayOk = 0,
                        drainLog = "SearchBoards drain: entries=0 worth=0 accepted=0 dupesSkipped=$tokenSkips boards=${core.boards.size}"
                    )
                }

                var worthReplay = 0
                var attempts = 0
                var parseOk = 0
                var accepted = 0
                var sawSecondBoardFeed = false
                var skipped = 0

                // Breaking on shouldStop leaves the rest of this snapshot unreplayed, and the
                // cursor below still advances past those entries.
                for (je in snap.entries) {
                    gate.awaitCanRun(requiresForeground = true)
                    if (shouldStop()) break

                    // Entries that fail this check count toward neither worthReplay nor attempts.
                    if (!Tools.isWorthReplayingForFeed(je)) continue
                    sout("SearchBoards drain: worth replay -> ${Tools.getInitialIdentifierId(je.url)}")
                    worthReplay++

                    val tokenKey = Tools.tokenKeyForJournalEntry(je)
                    // A blank or null key is never treated as a dupe, so such entries are always
                    // replayed.
                    if (!tokenKey.isNullOrBlank() && seenTokens.contains(tokenKey)) {
                        skipped++
                        tokenSkips++
                        if (skipped <= tokenLogPrintLimit)
                            sout("SearchBoards drain: dupe skip tokenKey=$tokenKey")
                        continue
                    }

                    // A null replay counts as an attempt without a parse, which is what can
                    // trigger a HOLD below.
                    attempts++
                    val ok = replayHelper.replayAndParse(je) ?: continue
                    parseOk++

                    runCatching {
                        if (!tokenKey.isNullOrBlank()) {
                            seenTokens.add(tokenKey)
                        }
                    }

                    // Parsed non-BOARD feeds still count toward parseOk, which prevents a HOLD,
                    // but they add no boards.
                    if (ok.feedInfo.feedType == PinterestFeedType.BOARD) {
                        // Lock feed identity to the FIRST accepted BOARD-feed replay.
                        val lockedKey = boardsFeedKey
                        if (lockedKey == null) {
                            boardsFeedKey = ok.feedKey
                            stableResourceName = ok.initialId
                            // For example, initialId "GraphQL" gives "GraphQL|BOARD|p=" followed
                            // by a short hash of the feed path.
                            pageKey = "${ok.initialId}|BOARD|p=" +
                                    Tools.sha256HexShort(ok.feedInfo.feedPath, 6)
                            sout("DiscoverSearchBoardsStep: locked SEARCH_BOARDS feedKey (initialId=$stableResourceName)")
                        } else if (ok.feedKey != lockedKey) {
                            // Different BOARD-like feed appeared: skip it and report it to the caller.
                            sawSecondBoardFeed = true
                            // The other feed's token key was already added to seenTokens above, so
                            // a later entry with that key is skipped as a dupe.
                            continue
                        }

                        // Accept page for the locked feed
                        accepted++
                        for (b in ok.entities.filterIsInstance<Board>()) {
                            // The same id dedupe as the SSR seeding, so boards keep first-seen
                            // order.
                            if (core.boards.none { it.id == b.id }) {
                                core.boards += b
                            }
                        }

                        // Token state advances even when the page added no new boards.
                        onAcceptedPage(ok.paginationToken)
                    }
                }

                // Replays were attempted but none parsed: wait for the network and re-read from the same cursor.
                val holding = attempts > 0 && parseOk == 0
                // When replays were tried and none parsed, the cursor stays put and the same
                // snapshot is re-read, up to two times. Unparsed entries are not in seenTokens, so
                // they are replayed again.
                if (holding && holdAttempts < 2) {
                    if (holdAttempts == 0) {
                        // The network issue is reported only on the first hold of a sequence.
                        runCatching { gate.reportSuspectedNetworkIssue() }
                    }
                    holdAttempts++
                    sout(
                        "SEARCH_BOARDS drain: HOLD (attempted=$attempts, worth=$worthReplay, replayOk=0) " +
                                "attempt=$holdAttempts/2 cursor=$journalCursor newCursor=${snap.newCursor}"
                    )
                    // Unlike the other gate waits here, this one also requires the network.
                    gate.awaitCanRun(requiresForeground = true, requiresNetwork = true)
                    delay(600)
                    continue
                }

                // After two holds, the drain gives up on those entries and advances, accepting
                // that they may be lost.
                if (holding) {
                    sout(
                        "SEARCH_BOARDS drain: WARNING giving up after HOLD attempts (attempted=$attempts, worth=$worthReplay, replayOk=0). " +
                                "Continuing; some items may be missed. cursor=$journalCursor newCursor=${snap.newCursor}"
                    )
                }

                holdAttempts = 0
                journalCursor = snap.newCursor
                // Clears every entry up to and including the new cursor; for example, cursor 41
                // clears sequences below 42.
                controller.journal.clearAllBeforeSeq(journalCursor + 1L)

                val drainLog = "SearchBoards drain: entries=${snap.entries.size} worth=$worthReplay attempted=$attempts " +
                        "accepted=$accepted dupesSkipped=$skipped boards=${core.boards.size}"

                return DrainSignals(
                    newCursor = journalCursor,
                    sawSecondBoardFeed = sawSecondBoardFeed,
                    worthReplay = worthReplay,
                    attemptedReplays = attempts,
                    replayOk = parseOk,
                    drainLog = drainLog
                )
            }
        }

        // Runs the shared final wait with this step's drain, so late responses are still merged
        // before the list is capped.
        suspend fun finalWaitAndDrainNoScroll() {
            HarvestLoopUtils.finalWaitAndDrainNoScroll(controller) {
                drainOnceAndClearUpdateCursor()
            }
        }

        // -------------------------------------------------
        // First drain to lock feedKey
        // -------------------------------------------------
        val first = drainOnceAndClearUpdateCursor()
        // This drain runs before any scroll, so SSR plus the first journal contents may already
        // meet the target.
        sout(first.drainLog)
        if (first.sawSecondBoardFeed && boardsFeedKey != null) {
            secondFeedSeen = true
        }

        // The target check comes before the terminal and second-feed checks, so "target reached"
        // wins when several hold at once.
        if (core.boards.size >= targetCount) {
            finalWaitAndDrainNoScroll()
            finalizeCap(core, targetCount)
            onProgressInternal(Progress(core.boards.size, 0, true, "target reached"))
            return
        }

        // A terminal token or a second board feed ends the step without scrolling.
        if (terminalTokenSeen || secondFeedSeen) {
            finalWaitAndDrainNoScroll()
            finalizeCap(core, targetCount)
            onProgressInternal(
                Progress(
                    core.boards.size,
                    0,
                    true,
                    if (terminalTokenSeen) "terminal token" else "second board feed"
                )
            )
            return
        }

        var scrolls = 0
        var noProgressRounds = 0
        // Five rounds in a row with no new boards end the loop.
        val maxNoProgress = 5

        while (true) {
            gate.awaitCanRun(requiresForeground = true)
            if (shouldStop()) break

            val before = core.boards.size
            sout("DiscoverSearchBoardsStep: scroll #${scrolls + 1} (noProgress=$noProgressRounds)")

            // Each scroll should trigger the next page request, which lands in the journal for the
            // following drain.
            controller.automation.scrollToBottom(1)

            // Gives the scroll a moment to start requests before the idle wait.
            delay(300)

            WebViewWaits.waitForNetworkIdleResilient(
                controller,
                gate,
                1000L,
                stepName = "SEARCH_BOARDS.waitForNetworkIdle(scroll)"
            )
            if (shouldStop()) break

            val sig = drainOnceAndClearUpdateCursor()
            sout(sig.drainLog)
            scrolls++
            if (sig.sawSecondBoardFeed && boardsFeedKey != null) {
                secondFeedSeen = true
            }

            // Worked example with no growth: round one goes 0 to 1 through the else branch, and
            // rounds two to five each wait for the DOM and drain again before adding 1. So it
            // takes five scrolls, four of them with an extra drain, to reach 5.
            if (core.boards.size > before) {
                noProgressRounds = 0
            } else if (noProgressRounds >= 1) {
                // Repeated no-progress: let the DOM settle and drain once more before counting the round.
                runCatching {
                    // A failed DOM wait is swallowed, and the retry drain still runs.
                    WebViewWaits.waitForDomStableResilient(
                        controller,
                        gate,
                        500L,
                        4000L,
                        100L,
                        stepName = "SEARCH_BOARDS.waitForDomStable"
                    )
                }
                val beforeRetry = core.boards.size
                val retry = drainOnceAndClearUpdateCursor()
                sout(retry.drainLog)
                if (retry.sawSecondBoardFeed && boardsFeedKey != null) {
                    secondFeedSeen = true
                }
                // Only growth during the retry drain resets the count; otherwise the round counts
                // as no progress.
                noProgressRounds = if (core.boards.size > beforeRetry) 0 else noProgressRounds + 1
            } else {
                noProgressRounds++
            }

            val targetReached = core.boards.size >= targetCount
            val ended = targetReached || terminalTokenSeen || secondFeedSeen
            // Reasons are checked in priority order. A no-progress reason can appear here with
            // ended=false, and the final report below then sets ended=true.
            val reason = when {
                targetReached -> "target reached"
                terminalTokenSeen -> "terminal token"
                secondFeedSeen -> "second board feed"
                noProgressRounds >= maxNoProgress -> "no-progress"
                else -> null
            }
            onProgressInternal(
                Progress(
                    boardsFound = core.boards.size.coerceAtMost(targetCount),
                    scrolls = scrolls,
                    ended = ended,
                    reason = reason
                )
            )

            // Every stop path does a final no-scroll drain before finalizing.
            if (targetReached) {
                finalWaitAndDrainNoScroll()
                finalizeCap(core, targetCount)
                onProgressInternal(Progress(core.boards.size, scrolls, true, "target reached"))
                return
            }

            if (terminalTokenSeen || secondFeedSeen) {
                finalWaitAndDrainNoScroll()
                finalizeCap(core, targetCount)
                onProgressInternal(
                    Progress(
                        core.boards.size,
                        scrolls,
                        true,
                        if (terminalTokenSeen) "terminal token" else "second board feed"
                    )
                )
                return
            }

            // Logging only, with no effect on the stopping logic.
            if (tokenState.repeatTokenCount >= 3) {
                sout("DiscoverSearchBoardsStep: token repeated (diagnostic only; continuing)")
            }

            if (noProgressRounds >= maxNoProgress) {
                finalWaitAndDrainNoScroll()
                finalizeCap(core, targetCount)
                onProgressInternal(Progress(core.boards.size, scrolls, true, "no-progress"))
                return
            }
        }

        // Reached only through a shouldStop break, and still drains once more before capping.
        finalWaitAndDrainNoScroll()

        // Cap to requested target
        finalizeCap(core, targetCount)

        // The count in this final report is capped, like the in-loop reports.
        onProgressInternal(
            Progress(
                boardsFound = core.boards.size.coerceAtMost(targetCount),
                scrolls = scrolls,
                ended = true,
                reason = "stopped"
            )
        )
    }



    /**
     * Removes the tail beyond targetCount and keeps the earliest boards, SSR seeds first. For
     * example, 57 boards with a target of 50 drops indices 50 to 56, and a target of 0 clears the
     * list. A negative target would make subList throw.
     */
    private fun finalizeCap(
        core: CoreState,
        targetCount: Int
    ) {
        if (core.boards.size > targetCount) {
            core.boards.subList(targetCount, core.boards.size).clear()
        }
    }


    /**
     * Mutable holder so the nested onAcceptedPage can update repeat state across drains.
     */
    private data class TokenState(
        var lastToken: String? = null,
        var repeatTokenCount: Int = 0
    )

    /**
     * runCore reads only sawSecondBoardFeed and drainLog; the counters are carried for the record.
     */
    private data class DrainSignals(
        val newCursor: Long,
        val sawSecondBoardFeed: Boolean,
        val worthReplay: Int,
        val attemptedReplays: Int,
        val replayOk: Int,
        val drainLog: String
    )


    // Core state accumulated across search-related scans.

    private data class CoreState(
        val ssrFindings: HtmlSSRFindings?,
        val boards: MutableList<Board>
    )


    /**
     * Progress can be emitted several times per round, including repeated final reports with the
     * same count. The returned list holds at most targetCount boards.
     */
    suspend fun runTyped(
        ssrFindings: HtmlSSRFindings?,
        targetCount: Int = 50,
        onProgress: (BoardsDiscoveryProgress) -> Unit,
        shouldStop: () -> Boolean = { false }
    ): BoardsDiscoveryResult {
        // A fresh mutable list per call, so separate runs never share boards.
        val core = CoreState(
            ssrFindings = ssrFindings,
            boards = mutableListOf()
        )

        // Only boardsFound is passed on; scrolls, ended and reason are dropped.
        val emit: (Progress) -> Unit = { p ->
            onProgress(
                BoardsDiscoveryProgress(
                    boardsFound = p.boardsFound
                )
            )
        }

        runCore(core, targetCount, emit, shouldStop)

        // keep UI/result sized to targetCount (runCore already finalizes cap, but safe anyway)
        if (core.boards.size > targetCount) {
            core.boards.subList(targetCount, core.boards.size).clear()
        }

        // toList hands the caller a new list, separate from the internal mutable one.
        return BoardsDiscoveryResult(
            boards = core.boards.toList()
        )
    }

    /** Progress update emitted by the step while iterating. */
    data class Progress(
        val boardsFound: Int,
        val scrolls: Int,
        val ended: Boolean,
        val reason: String? = null
    )
}

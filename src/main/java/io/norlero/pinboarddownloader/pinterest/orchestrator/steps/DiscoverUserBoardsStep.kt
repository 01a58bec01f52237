/*
 * Collects a user's boards by first taking any seeded from server-rendered findings, then
 * repeatedly reading the controller's request journal, replaying selected entries through
 * ReplayHelper and merging the parsed Board entities by id into one shared list. runTyped wraps
 * runCore. runCore waits on the gate, seeds the list, drains once and decides whether scrolling is
 * needed, then loops through scroll, network-idle wait and drain until a stop rule fires, and
 * finishes with a final drain without scrolling. The nested drain function shares cursor,
 * locked-feed, token and dedupe state with the loop through captured locals. Each return path of
 * runCore ends by reporting progress with ended=true.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.FUNCTIONAL_TYPE
import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.data_models.User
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
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay

/**
 * Discover user boards via in-page BoardsResource replays.
 */
class DiscoverUserBoardsStep(
    private val controller: WebViewEngineController,
    private val gate: ExecutionGate,
    private val replayHelper: ReplayHelper,
) {

    /**
     * Internal progress record; runTyped forwards only boardsFound, so scrolls, ended and reason
     * stay local to runCore.
     */
    data class Progress(
        val boardsFound: Int,
        val scrolls: Int,
        val ended: Boolean,
        val reason: String? = null
    )

    /**
     * Builds a fresh CoreState per call, so no boards or drain state carry over between runs;
     * shouldStop defaults to never stopping.
     */
    suspend fun runTyped(
        user: User?,
        ssrFindings: HtmlSSRFindings?,
        onProgress: (BoardsDiscoveryProgress) -> Unit,
        shouldStop: () -> Boolean = { false },
    ): BoardsDiscoveryResult {
        val core = CoreState(
            user = user,
            ssrFindings = ssrFindings,
            boards = mutableListOf(),
        )

        runCore(
            core = core,
            onProgressInternal = { p ->
                onProgress(BoardsDiscoveryProgress(boardsFound = p.boardsFound))
            },
            shouldStop = shouldStop,
        )

        // toList hands back a copy, so the caller never holds the mutable list that runCore
        // filled.
        return BoardsDiscoveryResult(boards = core.boards.toList())
    }

    private suspend fun runCore(
        core: CoreState,
        onProgressInternal: (Progress) -> Unit,
        shouldStop: () -> Boolean,
    ) {
        // Waits for the gate before anything else, including the board_count shortcut below.
        gate.awaitCanRun(requiresForeground = true)

        // If user explicitly has no boards, skip.
        if (core.user != null && core.user.board_count == 0) {
            "DiscoverUserBoardsStep: user.board_count == 0, skipping discovery".sout()
            // Nothing has been seeded yet, so this reports zero boards.
            onProgressInternal(Progress(boardsFound = core.boards.size, scrolls = 0, ended = true, reason = "board_count=0"))
            return
        }

        // Null when there is no user, no board_count, or a negative one; with board_count 12, the
        // run stops as soon as 12 distinct boards are held.
        val target = core.user?.board_count?.takeIf { it > 0 }

        "DiscoverUserBoardsStep: start (ssrBoards=${core.ssrFindings?.boards?.size ?: 0})".sout()

        // Minimal network stability wait at start
        WebViewWaits.waitForNetworkIdleResilient(
            controller = controller,
            gate = gate,
            idleMs = 1_000L,
            stepName = "USER_BOARDS.waitForNetworkIdle(start)",
        )

        // Seed SSR boards (if any)
        val seeds = Tools.gatherSeeds(FUNCTIONAL_TYPE.USER_BOARDS, core.ssrFindings)
            .filterIsInstance<Board>()

        // Keeps the seed order, and the first board seen for an id wins over later duplicates.
        for (b in seeds) {
            if (core.boards.none { it.id == b.id }) core.boards.add(b)
        }

        onProgressInternal(Progress(boardsFound = core.boards.size, scrolls = 0, ended = false))

        // Drain state
        val cursor = AtomicLong().apply { set((controller.journal.oldestSeq() ?: 0L) - 1L) }.let { r ->
            // never below -1
            r.apply { set(maxOf(-1L, get())) }
        }

        // Atomics serve as mutable holders shared by the local drain function, the scroll loop and
        // onAcceptedPage; the feed key stays null until the first BOARD page is accepted.
        val lockedFeedKey = AtomicReference<String?>()
        val lockedInitialId = AtomicReference<String?>()
        val lockedFeedSig = AtomicReference<String?>()
        val endedByToken = AtomicBoolean()

        // Lives for the whole run, so a token key replayed in an earlier drain is skipped in every
        // later one.
        val replayedTokenKeys = HashSet<String>()
        // Counts consecutive re-reads of the same batch with no successful replay; reset after
        // each completed drain.
        val holdDrainAttempts = AtomicInteger()
        val dupesSkippedTotal = AtomicInteger()

        // token state
        val tokenState = TokenState()
        val warnedRepeatedToken = AtomicBoolean()

        // Reads journal entries past the cursor and replays the ones worth replaying. It loops
        // only when a batch attempted replays and none succeeded, retrying at most twice before
        // accepting the batch. On return the cursor has moved to the read's newCursor.
        suspend fun drainOnceAndClear(): DrainOnceResult {
            while (true) {
                var sawBoardFeed = false
                var sawPinFeed = false
                var worthReplay = 0
                var attemptedReplays = 0
                var replayOk = 0
                var dupeCount = 0
                var acceptedPages = 0

                // dequeue=false leaves the entries in the journal, which lets a held batch be read
                // again on the next pass of the while loop.
                val read = controller.journal.readSince(cursor.get(), dequeue = false)
                val newCursor = read.newCursor
                val journal = read.entries

                // An empty read moves the cursor forward but skips the hold check and the journal
                // clear.
                if (journal.isEmpty()) {
                    cursor.set(newCursor)
                    return DrainOnceResult(
                        newCursor = newCursor,
                        sawBoardFeed = false,
                        sawPinFeed = false,
                        worthReplay = 0,
                        attemptedReplays = 0,
                        replayOk = 0,
                        drainLog = "UserBoards drain: entries=0 worth=0 accepted=0 dupesSkipped=${dupesSkippedTotal.get()} boards=${core.boards.size}"
                    )
                }

                // A stop request only breaks this loop; the hold check, cursor move and clear
                // below still run for the whole batch, including entries not yet visited.
                for (jn in journal) {
                    gate.awaitCanRun(requiresForeground = true)
                    if (shouldStop()) break

                    // Any entry whose initial id is BoardsResource marks the board feed as seen,
                    // whether or not it gets replayed.
                    val initialId = Tools.getInitialIdentifierId(jn.url)

                    // Always signal we saw a BoardsResource entry
                    if (initialId == "BoardsResource") sawBoardFeed = true

                    // Only replay "worth" entries
                    if (!Tools.isWorthReplayingForFeed(jn)) continue
                    // Counts every entry that passes the filter, including ones skipped as
                    // duplicates just below.
                    worthReplay++

                    "UserBoards drain: worth replay -> $initialId".sout()

                    // Dedupe by token key
                    val tokenKey = Tools.tokenKeyForJournalEntry(jn)
                    // Null or blank token keys are never deduped, so such entries are replayed on
                    // every read.
                    if (!tokenKey.isNullOrBlank() && replayedTokenKeys.contains(tokenKey)) {
                        dupeCount++
                        dupesSkippedTotal.incrementAndGet()
                        // Logs only the first three duplicates per drain, while dupesSkippedTotal
                        // still counts all of them.
                        if (dupeCount <= 3) "UserBoards drain: dupe skip tokenKey=$tokenKey".sout()
                        continue
                    }

                    // Counted before the replay, so a null result adds to attempted but not to
                    // replayOk, which feeds the hold check.
                    attemptedReplays++

                    val replay = replayHelper.replayAndParse(jn) ?: continue
                    replayOk++

                    runCatching {
                        // The key is recorded only after a successful replay, so an entry whose
                        // replay failed can be tried again when a held batch is re-read.
                        if (!tokenKey.isNullOrBlank()) replayedTokenKeys.add(tokenKey)
                    }

                    when (replay.feedInfo.feedType) {
                        PinterestFeedType.BOARD -> {
                            // The first BOARD replay locks the feed; the signature joins the
                            // initial id with a short hash of the feed path and is used only in
                            // the repeated-token log.
                            if (lockedFeedKey.get() == null) {
                                lockedFeedKey.set(replay.feedKey)
                                lockedInitialId.set(replay.initialId)
                                lockedFeedSig.set(
                                    replay.initialId + "|BOARD|p=" + Tools.sha256HexShort(replay.feedInfo.feedPath, 6))
                                "DiscoverUserBoardsStep: locked USER_BOARDS feedKey (initialId=${lockedInitialId.get()})".sout()
                            } else if (replay.feedKey != lockedFeedKey.get()) {
                                // A BOARD page from a different feed key still counts as a
                                // board-feed sighting, but it adds no boards and leaves the token
                                // state untouched.
                                sawBoardFeed = true
                                continue
                            }

                            acceptedPages++

                            val boards = replay.entities.filterIsInstance<Board>()
                            // none() scans the whole list for each board, so merging costs grow
                            // with the square of the board count.
                            for (b in boards) {
                                if (core.boards.none { it.id == b.id }) core.boards.add(b)
                            }

                            // Runs only for pages from the locked feed, after their boards are
                            // merged.
                            onAcceptedPage(
                                endedByToken = endedByToken,
                                tokenState = tokenState,
                                warnedRepeatedToken = warnedRepeatedToken,
                                lockedFeedSig = lockedFeedSig,
                                lockedInitialId = lockedInitialId,
                                token = replay.paginationToken
                            )

                            sawBoardFeed = true
                        }

                        // PIN sightings drive the SSR-only exit and the soft stops in the scroll
                        // loop.
                        PinterestFeedType.PIN -> sawPinFeed = true

                        else -> Unit
                    }
                }

                // A hold needs at least one attempt and zero successes; for example, attempted 3
                // with replayOk 0 is a hold, while attempted 0 is not.
                val holdDetected = (attemptedReplays > 0 && replayOk == 0)
                // The cursor stays unchanged here, so the same entries, plus any new ones, are
                // read again; the counter goes 0 to 1 (reporting the network issue) and then 1 to
                // 2.
                if (holdDetected && holdDrainAttempts.get() < 2) {
                    // one-shot recovery: report the suspected network issue on the first hold
                    if (holdDrainAttempts.get() == 0) {
                        runCatching { gate.reportSuspectedNetworkIssue() }
                    }
                    holdDrainAttempts.incrementAndGet()
                    ("USER_BOARDS drain: HOLD (attempted=$attemptedReplays, worth=$worthReplay, replayOk=0) " +
                            "attempt=${holdDrainAttempts.get()}/2 cursor=${cursor.get()} newCursor=${newCursor}").sout()
                    // The wait also requires a healthy network before the batch is re-read.
                    gate.awaitCanRun(requiresForeground = true, requiresNetwork = true)
                    delay(600)
                    continue
                }

                // Reaching this with a hold means both retries also failed, so the batch is logged
                // and accepted anyway.
                val hold = holdDetected && holdDrainAttempts.get() >= 2

                if (hold) {
                    ("USER_BOARDS drain: WARNING giving up after HOLD attempts (attempted=$attemptedReplays, " +
                            "worth=$worthReplay, replayOk=0). Continuing; some items may be missed. cursor=${cursor.get()} newCursor=${newCursor}").sout()
                }

                // Resets the counter so the next drain gets its own two retries.
                holdDrainAttempts.set(0)
                cursor.set(newCursor)

                // Clears everything up to and including the cursor; with cursor 41, entries before
                // seq 42 are removed.
                controller.journal.clearAllBeforeSeq(cursor.get() + 1)

                val drainLog =
                    "UserBoards drain: entries=${journal.size} worth=$worthReplay attempted=$attemptedReplays " +
                            "accepted=$acceptedPages dupesSkipped=$dupeCount boards=${core.boards.size}"

                return DrainOnceResult(
                    newCursor = newCursor,
                    sawBoardFeed = sawBoardFeed,
                    sawPinFeed = sawPinFeed,
                    worthReplay = worthReplay,
                    attemptedReplays = attemptedReplays,
                    replayOk = replayOk,
                    drainLog = drainLog
                )
            }
        }

        // Initial drain
        val firstDrain = drainOnceAndClear()
        firstDrain.drainLog.sout()
        onProgressInternal(Progress(boardsFound = core.boards.size, scrolls = 0, ended = false))

        // Pre-scroll gate logic
        val reachedBeforeScroll = (target != null && core.boards.size >= target)
        // Checked only when the target is unknown or not yet met.
        if (!reachedBeforeScroll) {
            // Seeing a PIN feed without any board feed on the first drain is taken to mean the
            // boards exist only in the server-rendered seed, so no scrolling happens.
            if (firstDrain.sawPinFeed && !firstDrain.sawBoardFeed) {
                "DiscoverUserBoardsStep: pre-scroll saw PIN feed but NO board feed -> stop (SSR-only boards)".sout()
                // Passes the drain as a lambda so the helper can invoke it during its final wait.
                HarvestLoopUtils.finalWaitAndDrainNoScroll(
                    controller = controller,
                    drain = { drainOnceAndClear() },
                )
                onProgressInternal(Progress(boardsFound = core.boards.size, scrolls = 0, ended = true, reason = "SSR-only"))
                return
            }
        } else {
            "DiscoverUserBoardsStep: target reached pre-scroll (target=$target found=${core.boards.size})".sout()
            HarvestLoopUtils.finalWaitAndDrainNoScroll(
                controller = controller,
                drain = { drainOnceAndClear() },
            )
            onProgressInternal(Progress(boardsFound = core.boards.size, scrolls = 0, ended = true, reason = "target reached"))
            return
        }

        // Scroll loop
        var noProgress = 0
        // Counts completed scroll rounds, which are reported in progress and in the final report.
        var scrolls = 0

        while (true) {
            gate.awaitCanRun(requiresForeground = true)
            if (shouldStop()) {
                "DiscoverUserBoardsStep: stop requested by user".sout()
                break
            }

            "DiscoverUserBoardsStep: scroll #${scrolls + 1} (noProgress=$noProgress)".sout()

            // One scroll step, a short pause, then a network-idle wait, so the page's requests
            // land in the journal before the drain.
            controller.automation.scrollToBottom(steps = 1)
            delay(300)

            WebViewWaits.waitForNetworkIdleResilient(
                controller = controller,
                gate = gate,
                idleMs = 1_000L,
                stepName = "USER_BOARDS.waitForNetworkIdle(scroll)",
            )

            if (shouldStop()) break

            // Board count before the drain, used to judge whether this round made progress.
            val before = core.boards.size
            val drain = drainOnceAndClear()
            drain.drainLog.sout()
            // Covers this round only; the settle drain below can also set it.
            var sawPinFeed = drain.sawPinFeed

            scrolls++

            if (core.boards.size > before) {
                // The first empty round counts directly; later empty rounds first wait for the DOM
                // to settle and drain again. Five empty rounds in a row reach the stop at 5.
                noProgress = 0
            } else if (noProgress >= 1) {
                // Let the DOM settle and drain once more before counting another no-progress round
                runCatching {
                    // A failed DOM wait is swallowed, and the settle drain still runs.
                    WebViewWaits.waitForDomStableResilient(
                        controller = controller,
                        gate = gate,
                        stableMs = 500L,
                        timeoutMs = 4_000L,
                        pollMs = 100L,
                        stepName = "USER_BOARDS.waitForDomStable",
                    )
                }
                val beforeSettle = core.boards.size
                val settleDrain = drainOnceAndClear()
                settleDrain.drainLog.sout()
                sawPinFeed = sawPinFeed || settleDrain.sawPinFeed
                if (core.boards.size > beforeSettle) noProgress = 0 else noProgress++
            } else {
                noProgress++
            }

            // ended here reflects only a terminal token, so a no-progress reason can be reported
            // with ended=false just before the loop breaks.
            onProgressInternal(
                Progress(
                    boardsFound = core.boards.size,
                    scrolls = scrolls,
                    ended = endedByToken.get(),
                    reason = when {
                        endedByToken.get() -> "terminal token"
                        noProgress >= 5 -> "no-progress"
                        else -> null
                    }
                )
            )

            // Checked after the progress report, so the report always covers the final round.
            val reached = (target != null && core.boards.size >= target)
            if (reached) {
                "DiscoverUserBoardsStep: target reached (target=$target found=${core.boards.size})".sout()
                break
            }

            // a terminal pagination token ends the scroll loop
            if (endedByToken.get()) break

            // Only logged; repeated tokens never stop the loop by themselves.
            if (tokenState.repeatTokenCount >= 3) {
                "DiscoverUserBoardsStep: token repeated (diagnostic only; continuing)".sout()
            }
            // early soft stop (saw PIN but not BOARD)
            if (lockedFeedKey.get() == null && sawPinFeed) {
                "DiscoverUserBoardsStep: early soft stop (saw PIN feed but no BOARD feed yet)".sout()
                // No BOARD page has been locked, yet a PIN feed showed up this round.
                break
            }
            // The board feed is locked, three or more rounds have passed without progress, and a
            // PIN feed appeared this round.
            if (lockedFeedKey.get() != null && noProgress >= 3 && sawPinFeed) {
                "DiscoverUserBoardsStep: soft stop (no board progress + saw PIN feed)".sout()
                break
            }
            if (noProgress >= 5) {
                "DiscoverUserBoardsStep: stopping by no-progress heuristic".sout()
                break
            }
        }

        // Final wait+drain without scrolling
        HarvestLoopUtils.finalWaitAndDrainNoScroll(
            controller = controller,
            drain = { drainOnceAndClear() },
        )

        // Final report after the closing drain, carrying the number of rounds actually scrolled.
        onProgressInternal(Progress(boardsFound = core.boards.size, scrolls = scrolls, ended = true, reason = "done"))
    }

    /**
     * Last token seen on an accepted page and how many times it has repeated, as computed by
     * PaginationPrimitives.
     */
    private data class TokenState(
        var lastToken: String? = null,
        var repeatTokenCount: Int = 0
    )

    /**
     * For GraphQL, only a non-null blank token is terminal and null is not; other feeds defer to
     * PaginationPrimitives.
     */
    private fun isTerminalToken(initialId: AtomicReference<String?>, token: String?): Boolean {
        val iid = initialId.get()
        if (iid == "GraphQL") {
            // For GraphQL feeds, a blank end cursor is terminal
            return token != null && token.isBlank()
        }
        return PaginationPrimitives.isResourceTerminal(token)
    }

    private fun onAcceptedPage(
        endedByToken: AtomicBoolean,
        tokenState: TokenState,
        warnedRepeatedToken: AtomicBoolean,
        lockedFeedSig: AtomicReference<String?>,
        lockedInitialId: AtomicReference<String?>,
        token: String?
    ) {
        // Only ever set to true during a run, so once a terminal token appears, the loop stops at
        // its next check.
        if (isTerminalToken(lockedInitialId, token)) endedByToken.set(true)

        val (updatedLast, updatedCount) = PaginationPrimitives.updateRepeatState(
            lastToken = tokenState.lastToken,
            newToken = token,
            repeatCount = tokenState.repeatTokenCount
        )
        tokenState.lastToken = updatedLast
        tokenState.repeatTokenCount = updatedCount

        // Warns once per run, at the first time the repeat count reaches 3.
        if (!warnedRepeatedToken.get() && tokenState.repeatTokenCount >= 3) {
            warnedRepeatedToken.set(true)
            val sig = lockedFeedSig.get() ?: "?"
            val tokHash = token?.let { Tools.sha256HexShort(it, 6) } ?: "null"
            "USER_BOARDS: pagination token repeated (>=3). Continuing (no-progress/end heuristics will stop if needed). feed=$sig tokHash=$tokHash".sout()
        }
    }

    // -----------------------------------------------------------------------------------------
    // internal helper result for drain loop
    // -----------------------------------------------------------------------------------------
    private data class DrainOnceResult(
        val newCursor: Long,
        val sawBoardFeed: Boolean,
        val sawPinFeed: Boolean,
        val worthReplay: Int,
        val attemptedReplays: Int,
        val replayOk: Int,
        val drainLog: String
    )

    /**
     * Holds the inputs and the growing board list; runTyped reads the list back after runCore
     * returns.
     */
    private data class CoreState(
        val user: User?,
        val ssrFindings: HtmlSSRFindings?,
        val boards: MutableList<Board>,
    )
}

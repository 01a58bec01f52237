/*
 * Collects pins from one pin feed shown in a WebView by scrolling the page, waiting for network
 * idle, and replaying network responses captured in the controller's journal. run first emits the
 * seed pins through a PinEmitter and drains the journal once. It then loops scroll, wait and drain
 * until it sees a terminal pagination token, a second distinct pin feed, or five loops in a row
 * without progress. Each drain goes through drainOnceAndClearUpdateCursor, which retries a pass in
 * which every replay failed before it advances the journal cursor and clears the consumed entries.
 * drainOnceAndClear locks onto the first PIN feed and passes each accepted page to onAcceptedPage.
 * HarvestState is the mutable state that all these calls share during one run.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.helpers

import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.PinterestFeedType
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController
import kotlinx.coroutines.delay

/**
 * Each run call builds its own HarvestState and token-key set, so only the injected controller,
 * gate and replay helper carry over between runs.
 */
internal class FirstPinFeedHarvester(
    private val controller: WebViewEngineController,
    private val gate: ExecutionGate,
    private val replayHelper: ReplayHelper,
) {

    /**
     * Progress is sent to onProgress after each scroll and again at the end. reason can be
     * non-null while ended is false, for example "stuck token" or "no-progress" on the report just
     * before the final one.
     */
    data class Progress(
        val pinsDiscovered: Int,
        val scrolls: Int,
        val ended: Boolean,
        val reason: String? = null,
    )

    /**
     * Summarises one journal pass. attemptedReplays and replayOk let the caller spot a pass in
     * which every replay failed, and drainLog is printed only once the pass is committed.
     */
    private data class DrainSignals(
        val newCursor: Long,
        val sawSecondPinFeed: Boolean,
        val worthReplay: Int,
        val attemptedReplays: Int,
        val replayOk: Int,
        val drainLog: String,
    )

    /**
     * Fed back into PaginationPrimitives.updateRepeatState after every accepted page.
     */
    private data class TokenState(
        var lastToken: String? = null,
        var repeatTokenCount: Int = 0,
    )

    private class HarvestState {
        /**
         * Journal position passed to readSince. After each committed drain, every entry up to and
         * including this sequence is cleared.
         */
        var cursor: Long = 0L
        var pages: Int = 0
        /**
         * Running total across all drains. drainLog for a non-empty pass reports only that pass's
         * duplicates.
         */
        var dupesSkipped: Int = 0
        /**
         * Counts only pins that emitPin reported as new, seeds included.
         */
        var pinsDiscovered: Int = 0
        /**
         * Number of HOLD retries in a row. It is reset to zero whenever a drain is committed.
         */
        var holdAttempts: Int = 0

        /**
         * Set from the first PIN-type page. feedInitialId picks the terminal-token rule, and
         * feedPathHash is used only in log text.
         */
        var feedKey: String? = null
        var feedInitialId: String? = null
        var feedPathHash: String? = null

        /**
         * Set by onAcceptedPage. sawSecondPinFeed is set by run only after feedKey is locked, and
         * repeatReported keeps the repeat warning to one per run.
         */
        var terminal: Boolean = false
        var sawSecondPinFeed: Boolean = false
        var repeatReported: Boolean = false

        val tokenState = TokenState()
    }

    suspend fun run(
        seedPins: List<Pin>,
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIdsExternal: MutableSet<String>? = null,
        logTag: String = "FirstPinFeed",
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
        onProgress: (Progress) -> Unit,
    ) {
        gate.awaitCanRun(true)

        WebViewWaits.waitForNetworkIdleResilient(
            controller = controller,
            gate = gate,
            idleMs = 1000,
            stepName = "$logTag.waitForNetworkIdle(start)",
        )

        // A caller-supplied set lets the pin-id dedup state be shared with the caller. Without
        // one, a fresh set lives only for this run.
        val seen = seenPinIdsExternal ?: mutableSetOf()
        val emitter = PinEmitter(options, outputRelativePath, emitDownload, seen)

        // Seeds count only when emitPin returns true, so seeds that were already seen do not raise
        // pinsDiscovered.
        var seededCount = 0
        for (pin in seedPins) {
            if (emitter.emitPin(pin)) seededCount++
        }

        val state = HarvestState().apply {
            pinsDiscovered = seededCount
            // Starts one below the oldest retained entry so the first drain covers everything
            // captured during page load; for example, oldestSeq 42 gives cursor 41. An empty
            // journal gives 0 - 1 = -1, and the coerce stops anything lower.
            cursor = (controller.journal.oldestSeq() ?: 0L) - 1L
            cursor = cursor.coerceAtLeast(-1L)
        }
        // Holds token keys of successfully replayed entries. This is separate from the pin-id set
        // held by the emitter.
        val drainSeen = HashSet<String>()

        // Drains before any scroll, to pick up responses triggered by the initial page load.
        val first = drainOnceAndClearUpdateCursor(
            state = state,
            seen = drainSeen,
            emitter = emitter,
            logTag = logTag,
            dupLogLimit = 3
        )
        // The second-feed signal counts only once a feed is locked.
        if (first.sawSecondPinFeed && state.feedKey != null) {
            state.sawSecondPinFeed = true
        }

        // Stops without scrolling, but still runs a final drain so that in-flight responses are
        // not lost.
        if (state.terminal || state.sawSecondPinFeed) {
            finalWaitAndDrainNoScroll(
                state = state,
                seen = drainSeen,
                emitter = emitter,
                logTag = logTag
            )
            onProgress(Progress(state.pinsDiscovered, 0, true, if (state.terminal) "terminal token" else "second pin feed"))
            return
        }

        var scrolls = 0
        // Counts loops in a row in which no new pins appeared.
        var noProgressLoops = 0

        while (true) {
            gate.awaitCanRun(true)

            val beforeCount = state.pinsDiscovered

            sout("FirstPinFeedHarvester: scroll #${scrolls + 1} (noProgress=${noProgressLoops})")
            controller.automation.scrollToBottom(1)
            // A short pause after the scroll, before the idle wait begins.
            delay(300)

            WebViewWaits.waitForNetworkIdleResilient(
                controller = controller,
                gate = gate,
                idleMs = 1000,
                stepName = "$logTag.waitForNetworkIdle(scroll)",
            )

            val signals = drainOnceAndClearUpdateCursor(
                state = state,
                seen = drainSeen,
                emitter = emitter,
                logTag = logTag,
                dupLogLimit = 3
            )

            scrolls++
            if (signals.sawSecondPinFeed && state.feedKey != null) {
                state.sawSecondPinFeed = true
            }

            // The first stalled loop counts as no progress at once. Each later stall first waits
            // for the DOM and drains again, and counts only if that retry also finds nothing. Five
            // stalls in a row take the counter 0→1→2→3→4→5, and the run stops.
            if (state.pinsDiscovered > beforeCount) {
                noProgressLoops = 0
            } else if (noProgressLoops >= 1) {
                // Give the DOM a chance to settle, then drain once more before counting this as no progress.
                runCatching {
                    WebViewWaits.waitForDomStableResilient(
                        controller = controller,
                        gate = gate,
                        stableMs = 500,
                        timeoutMs = 4000,
                        pollMs = 100,
                        stepName = "$logTag.waitForDomStable",
                    )
                }
                // Any failure or timeout of the DOM-stable wait was swallowed by runCatching, so
                // this retry drain runs anyway.
                val beforeRetryCount = state.pinsDiscovered
                val retry = drainOnceAndClearUpdateCursor(
                    state = state,
                    seen = drainSeen,
                    emitter = emitter,
                    logTag = logTag,
                    dupLogLimit = 3
                )
                if (retry.sawSecondPinFeed && state.feedKey != null) {
                    state.sawSecondPinFeed = true
                }
                if (state.pinsDiscovered > beforeRetryCount) {
                    noProgressLoops = 0
                } else {
                    noProgressLoops++
                }
            } else {
                noProgressLoops++
            }

            // Only a terminal token or a second feed ends the run here. The reason checks run in
            // order, so a terminal token wins over every other cause.
            val ended = state.terminal || state.sawSecondPinFeed
            val reason = when {
                state.terminal -> "terminal token"
                state.sawSecondPinFeed -> "second pin feed"
                state.tokenState.repeatTokenCount >= 3 -> "stuck token"
                noProgressLoops >= 5 -> "no-progress"
                else -> null
            }

            onProgress(Progress(state.pinsDiscovered, scrolls, ended, reason))

            if (ended) {
                // Waits and drains once more without scrolling before the final report.
                finalWaitAndDrainNoScroll(
                    state = state,
                    seen = drainSeen,
                    emitter = emitter,
                    logTag = logTag,
                )
                onProgress(Progress(state.pinsDiscovered, scrolls, true, if (state.terminal) "terminal token" else "second pin feed"))
                return
            }

            // A repeated token is only logged and never stops the loop by itself.
            if (state.tokenState.repeatTokenCount >= 3) {
                sout("FirstPinFeedHarvester: token repeated (diagnostic only; continuing)")
            }

            // Five stalled loops in a row end the run, after a final drain.
            if (noProgressLoops >= 5) {
                sout("FirstPinFeedHarvester: stopping by no-progress heuristic")
                finalWaitAndDrainNoScroll(
                    state = state,
                    seen = drainSeen,
                    emitter = emitter,
                    logTag = logTag,
                )
                onProgress(Progress(state.pinsDiscovered, scrolls, true, "no-progress"))
                return
            }
        }
    }

    private suspend fun finalWaitAndDrainNoScroll(
        state: HarvestState,
        seen: HashSet<String>,
        emitter: PinEmitter,
        logTag: String,
    ) {
        // Uses the same drain path, so the HOLD retries and cursor clearing apply here as well.
        HarvestLoopUtils.finalWaitAndDrainNoScroll(controller) {
            drainOnceAndClearUpdateCursor(
                state = state,
                seen = seen,
                emitter = emitter,
                logTag = logTag,
                dupLogLimit = 3
            )
        }
    }

    private suspend fun drainOnceAndClearUpdateCursor(
        state: HarvestState,
        seen: HashSet<String>,
        emitter: PinEmitter,
        logTag: String,
        dupLogLimit: Int,
    ): DrainSignals {
        while (true) {
            val signals = drainOnceAndClear(
                state = state,
                seen = seen,
                emitter = emitter,
                logTag = logTag,
                dupLogLimit = dupLogLimit,
            )

            // Replays were attempted but none succeeded: hold the cursor and retry a couple of times.
            val hold = signals.attemptedReplays > 0 && signals.replayOk == 0
            // HOLD applies only when at least one replay was tried and none succeeded. The cursor
            // stays where it is, so the same entries are read again. Across passes that keep
            // failing: holdAttempts goes 0→1 (network issue reported), then 1→2, and on the third
            // pass it gives up with a warning.
            if (hold && state.holdAttempts < 2) {
                if (state.holdAttempts == 0) {
                    runCatching { gate.reportSuspectedNetworkIssue() }
                }
                state.holdAttempts++
                sout(
                    "$logTag drain: HOLD (attempted=${signals.attemptedReplays}, worth=${signals.worthReplay}, replayOk=0) " +
                        "attempt=${state.holdAttempts}/2 cursor=${state.cursor} newCursor=${signals.newCursor}"
                )
                // Waits for the gate, which may have paused because of the reported network issue,
                // before it retries.
                gate.awaitCanRun(true, true)
                delay(600)
                continue
            }

            if (hold) {
                sout(
                    "$logTag drain: WARNING giving up after HOLD attempts (attempted=${signals.attemptedReplays}, worth=${signals.worthReplay}, replayOk=0). " +
                        "Continuing; some items may be missed. cursor=${state.cursor} newCursor=${signals.newCursor}"
                )
            }

            // Commits the pass: the hold counter resets, the cursor advances, and entries up to
            // the new cursor are removed from the journal.
            state.holdAttempts = 0
            state.cursor = signals.newCursor
            controller.journal.clearAllBeforeSeq(state.cursor + 1)
            sout(signals.drainLog)
            return signals
        }
    }

    private suspend fun drainOnceAndClear(
        state: HarvestState,
        seen: HashSet<String>,
        emitter: PinEmitter,
        logTag: String,
        dupLogLimit: Int,
    ): DrainSignals {
        // An empty read still moves the cursor to newCursor.
        val result = controller.journal.readSince(state.cursor, false)
        if (result.entries.isEmpty()) {
            return DrainSignals(
                newCursor = result.newCursor,
                sawSecondPinFeed = false,
                worthReplay = 0,
                attemptedReplays = 0,
                replayOk = 0,
                drainLog = "FirstPinFeed drain: entries=0 worth=0 accepted=0 dupesSkipped=${state.dupesSkipped}"
            )
        }

        var worth = 0
        var attemptedReplays = 0
        var replayOk = 0
        var accepted = 0
        var dupes = 0
        var sawSecondPinFeed = false

        for (entry in result.entries) {
            gate.awaitCanRun(true)

            // Entries that are not worth replaying are skipped silently and count toward nothing.
            val isWorth = Tools.isWorthReplayingForFeed(entry)
            if (!isWorth) continue
            val initialId = Tools.getInitialIdentifierId(entry.url)
            sout("FirstPinFeed drain: worth replay -> ${initialId}")
            worth++

            val tokenKey = Tools.tokenKeyForJournalEntry(entry)
            // Only non-blank token keys are checked, so entries without a key are always replayed.
            if (!tokenKey.isNullOrBlank() && seen.contains(tokenKey)) {
                dupes++
                state.dupesSkipped++
                if (dupes <= dupLogLimit) {
                    sout("FirstPinFeed drain: dupe skip tokenKey=$tokenKey")
                }
                continue
            }

            attemptedReplays++
            val parsed = replayHelper.replayAndParse(entry) ?: continue
            replayOk++

            runCatching {
                // The key is recorded only after a successful replay.
                if (!tokenKey.isNullOrBlank()) {
                    seen.add(tokenKey)
                }
            }

            // Pages from feeds other than PIN are dropped after their key is recorded.
            if (parsed.feedInfo.feedType != PinterestFeedType.PIN) {
                continue
            }

            // The first PIN page locks the feed. A page with a different key raises the
            // second-feed signal, and its pins are not emitted.
            if (state.feedKey == null) {
                state.feedKey = parsed.feedKey
                state.feedInitialId = parsed.initialId
                state.feedPathHash = Tools.sha256HexShort(parsed.feedInfo.feedPath, 6)
                sout("FirstPinFeedHarvester: locked feedKey (initialId=${state.feedInitialId})")
            } else if (parsed.feedKey != state.feedKey) {
                sawSecondPinFeed = true
                continue
            }

            accepted++
            for (pin in parsed.entities.filterIsInstance<Pin>()) {
                // pinsDiscovered grows only for pins that the emitter accepts.
                if (emitter.emitPin(pin)) state.pinsDiscovered++
            }
            onAcceptedPage(state, logTag, parsed.paginationToken)
        }

        return DrainSignals(
            newCursor = result.newCursor,
            sawSecondPinFeed = sawSecondPinFeed,
            worthReplay = worth,
            attemptedReplays = attemptedReplays,
            replayOk = replayOk,
            drainLog = "FirstPinFeed drain: entries=${result.entries.size} worth=$worth accepted=$accepted dupesSkipped=$dupes locked=${state.feedKey != null} pages=${state.pages}"
        )
    }

    private fun onAcceptedPage(
        state: HarvestState,
        logTag: String,
        token: String?,
    ) {
        state.pages += 1
        if (isTerminalToken(state.feedInitialId, token)) {
            state.terminal = true
        }

        // Returns the token to remember and the updated repeat count for this page's token.
        val (lastToken, repeatCount) = PaginationPrimitives.updateRepeatState(
            state.tokenState.lastToken,
            token,
            state.tokenState.repeatTokenCount,
        )
        state.tokenState.lastToken = lastToken
        state.tokenState.repeatTokenCount = repeatCount

        // Once the repeat count reaches 3, this logs a single warning per run, with the token
        // hashed.
        if (!state.repeatReported && state.tokenState.repeatTokenCount >= 3) {
            state.repeatReported = true
            val tokHash = token?.let { Tools.sha256HexShort(it, 6) } ?: "null"
            val feedKey = "${state.feedInitialId ?: "?"}|PIN|p=${state.feedPathHash ?: "?"}"

            sout(
                "$logTag: pagination token repeated (>=3). Continuing (no-progress/end heuristics will stop if needed). " +
                    "feed=$feedKey tokHash=$tokHash"
            )
        }
    }

    private fun isTerminalToken(initialId: String?, token: String?): Boolean {
        // For a GraphQL feed, only a non-null blank token is terminal: "" ends the feed but null
        // does not. Any other feed defers to PaginationPrimitives.isResourceTerminal.
        return if (initialId == "GraphQL") token != null && token.isBlank() else PaginationPrimitives.isResourceTerminal(token)
    }
}

package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.pinterest.PinterestFeedType
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.PinEmitter
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.ReplayHelper
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController

class HarvestSectionPinsStep(
    private val controller: WebViewEngineController,
    private val gate: ExecutionGate,
    private val replayHelper: ReplayHelper
) {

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
}

package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.PinEmitter
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

class HarvestSectionPinsStep(
    private val controller: WebViewEngineController,
    private val gate: ExecutionGate,
) {

    // ---- journal processor (pin + token replays) ----

    /**
     * Drains the WebView net journal since [since], replays "worth" items, processes pin responses,
     * and returns a cursor + evidence used for safe truncation.
     */
    private suspend fun drainOnceAndClear(
        emitter: PinEmitter,
        sectionSignature: HashSet<String>,
        drainHoldAttempt: Ref.IntRef,
        cursor: Ref.LongRef,
        lastPinId: Ref.ObjectRef<String?>,
        lastNextUrl: Ref.ObjectRef<String?>,
        sectionPins: Ref.IntRef,
        acceptedPinsGlobal: Ref.IntRef,
        sectionDone: Ref.BooleanRef,
        lastTokenState: TokenState,
        gateWasActive: Ref.BooleanRef,
        section: Section,
        globalNoNewPinStreak: Ref.IntRef,
        since: Long,
        flushPins: Boolean
    ): DrainSignals {
        while (true) {
            // Each retry passes the same since, so a held drain re-reads the same journal window
            // instead of skipping ahead.
            val sig = drainAndProcess(
                since,
                emitter,
                flushPins,
                { lastPinId.element },
                { v -> lastPinId.element = v },
                { v -> lastNextUrl.element = v },
                { n -> sectionPins.element += n },
                { n ->
                    acceptedPinsGlobal.element += n
                    // Only while the section is still open does an accepted pin clear
                    // gateWasActive and store the latest next URL into the token state.
                    if (n > 0 && !sectionDone.element) {
                        gateWasActive.element = false
                        lastTokenState.dataUrl = lastNextUrl.element
                        sout("SECTION_OWN_PINS drain: accepted=$n section=$section")
                    }
                },
                sectionSignature,
                { n -> if (n > 0) globalNoNewPinStreak.element = 0 }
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
            if (hadReplayAttempts && nothingReplayed && drainHoldAttempt.element < 2) {
                // Report a suspected network issue once per hold-loop start.
                if (drainHoldAttempt.element == 0) {
                    // A failing report must not abort the drain, so its exception is dropped.
                    runCatching { gate.reportSuspectedNetworkIssue() }
                }

                drainHoldAttempt.element++

                sout(
                    "SECTION_OWN_PINS drain: HOLD (attempted=${sig.attemptedReplays}, worth=${sig.worthReplay}, replayOk=0) " +
                        "attempt=${drainHoldAttempt.element}/2 cursor=${cursor.element} newCursor=${sig.newCursor}"
                )

                // Wait until the gate allows running, pause briefly, then drain again.
                gate.awaitCanRun(true,true)
                delay(600) // keep small
                continue
            } else {

                // Both paths reset the hold counter and clear the journal up to newCursor + 1, so
                // items from failed replays are not drained again.
                if (hadReplayAttempts && nothingReplayed) {

                    sout(

                        "SECTION_OWN_PINS drain: WARNING giving up after HOLD attempts (attempted=${sig.attemptedReplays}, " +

                                "worth=${sig.worthReplay}, replayOk=0). Continuing; some items may be missed. " +

                                "cursor=${cursor.element} newCursor=${sig.newCursor}"

                    )

                }



                // reset counters for next time
                drainHoldAttempt.element = 0
                // Clear any events up to the consumer cursor
                // We still clear even if replays failed
                controller.journal.clearAllBeforeSeq(sig.newCursor + 1 )
                return sig
            }
        }
    }

}

package io.norlero.pinboarddownloader.pinterest.orchestrator.helpers

import kotlin.jvm.internal.Ref

/**
 * Holds the shared Ref boxes so the drain's changes to counters, locks and flags reach whoever
 * created them; pass the same instances the loop uses.
 */
private class FinalDrainStep(
    private val cursor: Ref.LongRef,
    private val holdDrainAttempts: Ref.IntRef,
    private val harvester: FirstPinFeedHarvester,
    private val label: String,
    private val dupesSkippedTotal: Ref.IntRef,
    private val successfullyReplayedTokenKeys: HashSet<String>,
    private val dupeLogBudget: Int,
    private val lockedFeedKey: Ref.ObjectRef<String?>,
    private val lockedInitialId: Ref.ObjectRef<String?>,
    private val lockedFeedPathHash: Ref.ObjectRef<String?>,
    private val acceptedPages: Ref.IntRef,
    private val emitter: PinEmitter,
    private val pinsDiscovered: Ref.IntRef,
    private val endedByToken: Ref.BooleanRef,
    private val tokenState: FirstPinFeedHarvester.TokenState,
    private val warnedRepeatedToken: Ref.BooleanRef
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Several arguments share a type (three ObjectRef<String?>, several IntRef), so a swapped
        // order would still compile.
        drainOnceAndClearUpdateCursor(
            cursor, holdDrainAttempts, harvester, label, dupesSkippedTotal,
            successfullyReplayedTokenKeys, dupeLogBudget, lockedFeedKey,
            lockedInitialId, lockedFeedPathHash, acceptedPages, emitter,
            pinsDiscovered, endedByToken, tokenState, warnedRepeatedToken
        )
    }
}

package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import java.util.HashSet
import kotlin.jvm.internal.Ref

/**
 * Suspend block used by the final wait: drains once and clears the update cursor.
 */
internal class DiscoverSearchBoardsStepFinalWaitAndDrainNoScroll(
    private val step: DiscoverSearchBoardsStep,
    private val cursor: Ref.LongRef,
    private val dupesSkippedTotal: Ref.IntRef,
    private val core: DiscoverSearchBoardsStep.CoreState,
    private val shouldStop: () -> Boolean,
    private val successfullyReplayedTokenKeys: HashSet<String>,
    private val dupeLogBudget: Int,
    private val lockedFeedKey: Ref.ObjectRef<String?>,
    private val lockedInitialId: Ref.ObjectRef<String?>,
    private val lockedFeedSig: Ref.ObjectRef<String?>,
    private val holdDrainAttempts: Ref.IntRef,
    private val endedByToken: Ref.BooleanRef,
    private val tokenState: DiscoverSearchBoardsStep.TokenState,
    private val warnedRepeatedToken: Ref.BooleanRef,
) : suspend () -> Unit {
    /**
     * Every Ref argument is a shared mutable cell, so any writes the drain makes to the cursor,
     * counters, locked feed values or end flags are seen by whoever built this block. Arguments go
     * in constructor order, so keep both lists aligned when adding state.
     */
    override suspend fun invoke() {
        DiscoverSearchBoardsStep.runCoreDrainOnceAndClearUpdateCursor(
            step,
            cursor,
            dupesSkippedTotal,
            core,
            shouldStop,
            successfullyReplayedTokenKeys,
            dupeLogBudget,
            lockedFeedKey,
            lockedInitialId,
            lockedFeedSig,
            holdDrainAttempts,
            endedByToken,
            tokenState,
            warnedRepeatedToken,
        )
    }
}

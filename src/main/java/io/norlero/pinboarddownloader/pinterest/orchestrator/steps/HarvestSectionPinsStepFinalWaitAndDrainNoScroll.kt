package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.PinEmitter

import java.util.HashSet

import kotlin.jvm.internal.Ref

/**
 * Final no-scroll pass: drains once from the current cursor (without SID learning)
 * and stores the returned cursor.
 */
internal suspend fun finalWaitAndDrainNoScroll(
  cursor: Ref.LongRef,
  step: HarvestSectionPinsStep,
  emitter: PinEmitter,
  successfullyReplayedTokenKeys: HashSet<String>,
  holdDrainAttempts: Ref.IntRef,
  lockedOwnFeedKey: Ref.ObjectRef<String>,
  lockedOwnFeedSig: Ref.ObjectRef<String>,
  pinsDiscovered: Ref.IntRef,
  acceptedOwnPages: Ref.IntRef,
  endedByToken: Ref.BooleanRef,
  tokenState: TokenState,
  warnedRepeatedToken: Ref.BooleanRef,
  section: Section,
  dupesSkippedTotal: Ref.IntRef,
) {
  // Starts at cursor.element with SID learning off; refs are passed by reference, so counter and
  // flag updates reach the caller.
  var drain = HarvestSectionPinsStep.`runCore$drainOnceAndClear`(
    step = step,
    emitter = emitter,
    successfullyReplayedTokenKeys = successfullyReplayedTokenKeys,
    holdDrainAttempts = holdDrainAttempts,
    cursor = cursor,
    lockedOwnFeedKey = lockedOwnFeedKey,
    lockedOwnFeedSig = lockedOwnFeedSig,
    pinsDiscovered = pinsDiscovered,
    acceptedOwnPages = acceptedOwnPages,
    endedByToken = endedByToken,
    tokenState = tokenState,
    warnedRepeatedToken = warnedRepeatedToken,
    section = section,
    dupesSkippedTotal = dupesSkippedTotal,
    fromCursor = cursor.element,
    allowSidLearning = false,
  )
  // Only the cursor is copied back; other state was already shared through the refs.
  cursor.element = drain.newCursor
}

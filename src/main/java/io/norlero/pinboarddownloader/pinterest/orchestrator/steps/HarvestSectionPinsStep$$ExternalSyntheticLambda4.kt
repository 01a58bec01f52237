package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import io.norlero.pinboarddownloader.data_models.Section

import kotlin.jvm.internal.Ref

class HarvestSectionPinsStepLambda4(
    val acceptedOwnPages: Ref.IntRef,
    val endedByToken: Ref.BooleanRef,
    val tokenState: TokenState,
    val warnedRepeatedToken: Ref.BooleanRef,
    val section: Section,
    val lockedOwnFeedKey: Ref.ObjectRef<*>,
) : (String?) -> Any? {
    /**
     * Refs and tokenState are passed by reference, so the helper's updates to counts, flags and
     * the locked key reach the caller.
     */
    override fun invoke(value: String?): Any? = HarvestSectionPinsStep.`$r8$lambda$7bFvf7Dr7Jo2_LqGlXtiPuWrgl4`(acceptedOwnPages, endedByToken, tokenState, warnedRepeatedToken, section, lockedOwnFeedKey, value)
}

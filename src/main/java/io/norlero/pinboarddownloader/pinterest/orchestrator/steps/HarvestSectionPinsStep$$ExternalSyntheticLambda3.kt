package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import kotlin.jvm.internal.Ref

class HarvestSectionPinsStepLambda3(
    val ref: Ref.IntRef,
) : () -> Any? {
    /**
     * Holds the caller's IntRef, so counter changes made by the helper persist.
     */
    override fun invoke(): Any? = HarvestSectionPinsStep.`$r8$lambda$WoGcp_hnbftVezhBFyYPf7BikM0`(ref)
}

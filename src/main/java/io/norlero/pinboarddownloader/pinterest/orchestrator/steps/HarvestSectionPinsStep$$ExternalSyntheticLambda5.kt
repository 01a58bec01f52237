package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import kotlin.jvm.internal.Ref

class HarvestSectionPinsStepLambda5(
    val ref: Ref.IntRef,
) : () -> Any? {
    /**
     * Shares the caller's IntRef, so the helper updates the same counter.
     */
    override fun invoke(): Any? = HarvestSectionPinsStep.`$r8$lambda$7iNcQHEoSvJL49oiJTWBGtw3TNQ`(ref)
}

package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import kotlin.jvm.internal.Ref

class HarvestSectionPinsStepLambda0(
    val ref: Ref.ObjectRef<*>,
) : () -> Any? {
    /**
     * Holds the shared ObjectRef so the step's helper reads and updates the caller's variable.
     */
    override fun invoke(): Any? = HarvestSectionPinsStep.`$r8$lambda$z_D7vlC5k5WXz9kfTDpL62_hI1M`(ref)
}

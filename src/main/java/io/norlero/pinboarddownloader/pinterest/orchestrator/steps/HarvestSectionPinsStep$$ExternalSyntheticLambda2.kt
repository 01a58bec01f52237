package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import kotlin.jvm.internal.Ref

class HarvestSectionPinsStepLambda2(
    val ref: Ref.ObjectRef<*>,
) : (String?) -> Any? {
    /**
     * Shares the caller's ObjectRef, so the helper's writes to it stay visible.
     */
    override fun invoke(value: String?): Any? = HarvestSectionPinsStep.`$r8$lambda$wJZM5WZ9ZY_AavdhWVHjDrS9GDM`(ref, value)
}

package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import kotlin.jvm.internal.Ref

class HarvestSectionPinsStepLambda1(
    val ref: Ref.ObjectRef<*>,
) : (String?) -> Any? {
    /**
     * Passes the shared ref with the nullable string; null goes through unchanged.
     */
    override fun invoke(value: String?): Any? = HarvestSectionPinsStep.`$r8$lambda$pG8bVHctCE0cfcgOjTtTd8ct1aY`(ref, value)
}

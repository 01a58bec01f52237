package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

class HarvestSectionPinsStepLambda7 : (Map.Entry<*, *>?) -> Any? {
    /**
     * Keeps no state; each entry, including null, goes straight to the helper.
     */
    override fun invoke(entry: Map.Entry<*, *>?): Any? = HarvestSectionPinsStep.`$r8$lambda$OLpTMue27fodo8Sonw11cPwKH1M`(entry)
}

package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

class HarvestSectionPinsStepLambda6(
    val function: Function1<*, *>,
) : (HarvestSectionPinsStep.Progress?) -> Any? {
    /**
     * Passes each Progress to the stored function; null progress is forwarded as-is.
     */
    override fun invoke(progress: HarvestSectionPinsStep.Progress?): Any? = HarvestSectionPinsStep.`$r8$lambda$7e3qyy2SXkQ12no6qF2i5RB3y98`(function, progress)
}

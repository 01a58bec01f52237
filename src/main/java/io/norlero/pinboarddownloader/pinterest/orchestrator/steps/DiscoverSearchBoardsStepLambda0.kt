package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

/**
 * Passes each Progress value, which may be null, with the wrapped function.
 */
class DiscoverSearchBoardsStepLambda0(
    @JvmField val function: Function1<*, *>,
) : Function1<DiscoverSearchBoardsStep.Progress?, Any?> {
    override fun invoke(p1: DiscoverSearchBoardsStep.Progress?): Any? {
        return DiscoverSearchBoardsStep.lambda0(function, p1)
    }
}

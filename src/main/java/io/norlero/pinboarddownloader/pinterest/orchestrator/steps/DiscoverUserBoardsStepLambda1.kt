package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

/**
 * Passes each Progress value, which may be null, with the wrapped function.
 */
class DiscoverUserBoardsStepLambda1(
    @JvmField val function: Function1<*, *>,
) : Function1<DiscoverUserBoardsStep.Progress?, Any?> {
    override fun invoke(p1: DiscoverUserBoardsStep.Progress?): Any? {
        return DiscoverUserBoardsStep.lambda1(function, p1)
    }
}

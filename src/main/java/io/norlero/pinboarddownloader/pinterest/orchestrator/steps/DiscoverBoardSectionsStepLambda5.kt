package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

/**
 * Forwards the wrapped function and three nullable ints to lambda5 unchanged.
 */
class DiscoverBoardSectionsStepLambda5(
    @JvmField val function: Function1<*, *>,
) : Function3<Int?, Int?, Int?, Any?> {
    override fun invoke(p1: Int?, p2: Int?, p3: Int?): Any? {
        return DiscoverBoardSectionsStep.lambda5(function, p1, p2, p3)
    }
}

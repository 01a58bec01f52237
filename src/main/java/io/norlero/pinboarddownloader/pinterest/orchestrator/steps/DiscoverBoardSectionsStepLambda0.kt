package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

/**
 * Holds no state; each call just forwards to DiscoverBoardSectionsStep.lambda0.
 */
class DiscoverBoardSectionsStepLambda0 : Function0<Any?> {
    override fun invoke(): Any? {
        return DiscoverBoardSectionsStep.lambda0()
    }
}

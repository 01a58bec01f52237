package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

/**
 * Holds no state; each call just forwards to DiscoverSearchBoardsStep.lambda1.
 */
class DiscoverSearchBoardsStepLambda1 : Function0<Any?> {
    override fun invoke(): Any? {
        return DiscoverSearchBoardsStep.lambda1()
    }
}

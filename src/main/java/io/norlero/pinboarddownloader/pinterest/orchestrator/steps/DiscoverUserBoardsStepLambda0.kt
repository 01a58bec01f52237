package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

/**
 * Holds no state; each call just forwards to DiscoverUserBoardsStep.lambda0.
 */
class DiscoverUserBoardsStepLambda0 : Function0<Any?> {
    override fun invoke(): Any? {
        return DiscoverUserBoardsStep.lambda0()
    }
}

package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import kotlin.jvm.internal.Ref

/**
 * IntRef is one mutable int shared between this call and its creator.
 */
class DiscoverBoardSectionsStepLambda4(
    @JvmField val ref: Ref.IntRef,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return DiscoverBoardSectionsStep.lambda4(ref)
    }
}

package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import kotlin.jvm.internal.Ref

/**
 * The shared ObjectRef lets lambda1 read and write the creator's variable.
 */
class DiscoverBoardSectionsStepLambda1(
    @JvmField val ref: Ref.ObjectRef<*>,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return DiscoverBoardSectionsStep.lambda1(ref)
    }
}

package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import kotlin.jvm.internal.Ref

/**
 * Passes the creator's ObjectRef and the nullable string through to lambda2.
 */
class DiscoverBoardSectionsStepLambda2(
    @JvmField val ref: Ref.ObjectRef<*>,
) : Function1<String?, Any?> {
    override fun invoke(p1: String?): Any? {
        return DiscoverBoardSectionsStep.lambda2(ref, p1)
    }
}

package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import kotlin.jvm.internal.Ref

/**
 * Same shape as Lambda2, but forwards the nullable string to lambda3.
 */
class DiscoverBoardSectionsStepLambda3(
    @JvmField val ref: Ref.ObjectRef<*>,
) : Function1<String?, Any?> {
    override fun invoke(p1: String?): Any? {
        return DiscoverBoardSectionsStep.lambda3(ref, p1)
    }
}

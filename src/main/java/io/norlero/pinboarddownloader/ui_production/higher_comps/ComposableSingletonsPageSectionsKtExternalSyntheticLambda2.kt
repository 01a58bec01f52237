package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.runtime.Composer

// Forwards the untyped Function2 call to the typed section lambda.
class ComposableSingletonsPageSectionsKtExternalSyntheticLambda2 : Function2<Any, Any, Any> {
    /**
     * p0 must be a Composer and p1 a boxed Int. Anything else throws ClassCastException.
     */
    override fun invoke(p0: Any, p1: Any) = pageSectionsLambda2(p0 as Composer, (p1 as Int).toInt())
}

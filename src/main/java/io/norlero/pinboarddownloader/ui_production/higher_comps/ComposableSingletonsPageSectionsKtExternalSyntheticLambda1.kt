package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

// Forwards the untyped Function3 call to the typed section lambda.
class ComposableSingletonsPageSectionsKtExternalSyntheticLambda1 : Function3<Any, Any, Any, Any> {
    /**
     * Arguments must arrive as RowScope, Composer, Int in that order. Any other type throws
     * ClassCastException.
     */
    override fun invoke(p0: Any, p1: Any, p2: Any) =
            pageSectionsLambda1(p0 as RowScope, p1 as Composer, (p2 as Int).toInt())
}

package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer

// Forwards the untyped Function3 call to the typed section lambda.
class ComposableSingletonsPageSectionsKtExternalSyntheticLambda3 : Function3<Any, Any, Any, Any> {
    /**
     * Unlike most siblings, p0 must be an AnimatedVisibilityScope. Passing a RowScope throws
     * ClassCastException.
     */
    override fun invoke(p0: Any, p1: Any, p2: Any) =
            pageSectionsLambda3(p0 as AnimatedVisibilityScope, p1 as Composer, (p2 as Int).toInt())
}

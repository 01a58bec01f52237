package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

class UnlockSectionModernKtExternalSyntheticLambda1 : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // Arguments must be RowScope, Composer and Int, in that order, or the casts throw
        // ClassCastException.
        return UnlockSectionModernKt.unlockSectionLambda1(p1 as RowScope, p2 as Composer, p3 as Int)
    }
}

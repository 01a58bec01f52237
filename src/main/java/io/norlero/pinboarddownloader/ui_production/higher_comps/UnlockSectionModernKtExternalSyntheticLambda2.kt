package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.runtime.Composer

class UnlockSectionModernKtExternalSyntheticLambda2 : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Arguments must be Composer then Int; any other type throws ClassCastException.
        return UnlockSectionModernKt.unlockSectionLambda2(p1 as Composer, p2 as Int)
    }
}

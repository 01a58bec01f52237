package io.norlero.webviewengine

import android.view.ViewGroup

/**
 * Captures the engine and ViewGroup now; nothing runs until invoked.
 */
class WebViewEngineExternalSyntheticLambda11(
    val engine: WebViewEngine,
    val group: ViewGroup
) : Function0<Any?> {

    override fun invoke(): Any? {
        return WebViewEngine.lambda11(engine, group)
    }
}

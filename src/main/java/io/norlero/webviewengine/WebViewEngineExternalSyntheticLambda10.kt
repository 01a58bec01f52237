package io.norlero.webviewengine

/**
 * Calls WebViewEngine.lambda10 with the engine captured at construction.
 */
class WebViewEngineExternalSyntheticLambda10(val engine: WebViewEngine) : Function0<Any?> {

    override fun invoke(): Any? {
        return WebViewEngine.lambda10(engine)
    }
}

package io.norlero.webviewengine

/**
 * Calls WebViewEngine.lambda12 with the engine captured at construction.
 */
class WebViewEngineExternalSyntheticLambda12(val engine: WebViewEngine) : Function0<Any?> {

    override fun invoke(): Any? {
        return WebViewEngine.lambda12(engine)
    }
}

package io.norlero.webviewengine

/**
 * Calls WebViewEngine.lambda3 with the engine captured at construction.
 */
class WebViewEngineExternalSyntheticLambda3(val engine: WebViewEngine) : Function0<Any?> {

    override fun invoke(): Any? {
        return WebViewEngine.lambda3(engine)
    }
}

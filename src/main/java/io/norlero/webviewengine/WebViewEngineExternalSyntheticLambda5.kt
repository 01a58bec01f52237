package io.norlero.webviewengine

/**
 * Calls WebViewEngine.lambda5 with the engine captured at construction.
 */
class WebViewEngineExternalSyntheticLambda5(val engine: WebViewEngine) : Function0<Any?> {

    override fun invoke(): Any? {
        return WebViewEngine.lambda5(engine)
    }
}

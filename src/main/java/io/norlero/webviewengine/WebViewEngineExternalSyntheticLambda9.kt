package io.norlero.webviewengine

/**
 * Calls WebViewEngine.lambda9 with the engine captured at construction.
 */
class WebViewEngineExternalSyntheticLambda9(val engine: WebViewEngine) : Function0<Any?> {

    override fun invoke(): Any? {
        return WebViewEngine.lambda9(engine)
    }
}

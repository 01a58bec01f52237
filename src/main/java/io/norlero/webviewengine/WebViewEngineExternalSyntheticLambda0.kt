package io.norlero.webviewengine

/**
 * Defers WebViewEngine.lambda0 with the engine and both lists fixed at construction.
 */
class WebViewEngineExternalSyntheticLambda0(
    val engine: WebViewEngine,
    val first: List<*>,
    val second: List<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        return WebViewEngine.lambda0(engine, first, second)
    }
}

package io.norlero.webviewengine

/**
 * The string is fixed at construction, not read when invoked.
 */
class WebViewEngineExternalSyntheticLambda7(
    val engine: WebViewEngine,
    val value: String
) : Function0<Any?> {

    override fun invoke(): Any? {
        return WebViewEngine.lambda7(engine, value)
    }
}

package io.norlero.webviewengine

/**
 * Each run passes the same captured string to WebViewEngine.lambda8.
 */
class WebViewEngineExternalSyntheticLambda8(
    val engine: WebViewEngine,
    val value: String
) : Runnable {

    override fun run() {
        WebViewEngine.lambda8(engine, value)
    }
}

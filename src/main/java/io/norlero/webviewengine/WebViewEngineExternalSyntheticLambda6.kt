package io.norlero.webviewengine

/**
 * Runnable that calls WebViewEngine.lambda6 with the captured engine and function.
 */
class WebViewEngineExternalSyntheticLambda6(
    val engine: WebViewEngine,
    val function: Function1<*, *>
) : Runnable {

    override fun run() {
        WebViewEngine.lambda6(engine, function)
    }
}

package io.norlero.webviewengine

/**
 * Gives a block the Runnable shape; WebViewEngine.lambda13 receives it.
 */
class WebViewEngineExternalSyntheticLambda13(val function: Function0<*>) : Runnable {

    override fun run() {
        WebViewEngine.lambda13(function)
    }
}

package io.norlero.webviewengine

import java.util.concurrent.CountDownLatch

/**
 * Packs a block and its latch into a Runnable for WebViewEngine.lambda1.
 */
class WebViewEngineExternalSyntheticLambda1(
    val function: Function0<*>,
    val latch: CountDownLatch
) : Runnable {

    override fun run() {
        WebViewEngine.lambda1(function, latch)
    }
}

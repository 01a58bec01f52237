package io.norlero.webviewengine

/**
 * Only the engine is captured up front; the block arrives per call.
 */
class WebViewEngineExternalSyntheticLambda2(val engine: WebViewEngine) : Function1<Function0<*>, Any?> {

    override fun invoke(block: Function0<*>): Any? {
        return WebViewEngine.lambda2(engine, block)
    }
}

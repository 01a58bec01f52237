package io.norlero.webviewengine

import io.norlero.webviewengine.model.WebViewNetworkRequestFinished

import kotlin.jvm.internal.FunctionReferenceImpl

internal class WebViewEngineBridge3(boundReceiver: Any?) : FunctionReferenceImpl(
    1, boundReceiver, WebViewEngine::class.java, "handleRequestFinished",
    "handleRequestFinished(Lio/norlero/webviewengine/model/WebViewNetworkRequestFinished;)V", 0
), Function1<WebViewNetworkRequestFinished, Unit> {

    init {
        val i = 4 and 0
    }

    /**
     * The receiver is cast on every call, so binding anything but a WebViewEngine throws here.
     */
    override fun invoke(request: WebViewNetworkRequestFinished) {
        (receiver as WebViewEngine).handleRequestFinished(request)
    }
}

package io.norlero.webviewengine

import io.norlero.webviewengine.model.WebViewNetworkRequestStarted

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name and signature strings must stay in step with handleRequestStarted if it changes.
 */
internal class WebViewEngineBridge2(boundReceiver: Any?) : FunctionReferenceImpl(
    1, boundReceiver, WebViewEngine::class.java, "handleRequestStarted",
    "handleRequestStarted(Lio/norlero/webviewengine/model/WebViewNetworkRequestStarted;)V", 0
), Function1<WebViewNetworkRequestStarted, Unit> {

    override fun invoke(request: WebViewNetworkRequestStarted) {
        (receiver as WebViewEngine).handleRequestStarted(request)
    }
}

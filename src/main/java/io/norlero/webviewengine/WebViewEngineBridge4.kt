package io.norlero.webviewengine

import io.norlero.webviewengine.model.WebViewMessage

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 matches the single WebViewMessage parameter of handleBridgeMessage.
 */
internal class WebViewEngineBridge4(boundReceiver: Any?) : FunctionReferenceImpl(
    1, boundReceiver, WebViewEngine::class.java, "handleBridgeMessage",
    "handleBridgeMessage(Lio/norlero/webviewengine/model/WebViewMessage;)V", 0
), Function1<WebViewMessage, Unit> {

    override fun invoke(message: WebViewMessage) {
        (receiver as WebViewEngine).handleBridgeMessage(message)
    }
}

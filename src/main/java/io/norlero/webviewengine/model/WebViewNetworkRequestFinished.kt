/*
 * Records how a web request ended: its URL and method, a success flag, and an HTTP status code and
 * error type that both default to null.
 */
package io.norlero.webviewengine.model

data class WebViewNetworkRequestFinished(
    override val id: String,
    override val tsMs: Long,
    override val type: WebRequestType,
    val url: String,
    val method: String,
    val statusCode: Int? = null,
    val success: Boolean,
    val errorType: String? = null
) : WebViewNetworkEvent

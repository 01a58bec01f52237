/*
 * Records a web request as it starts: URL, method, header pairs (empty by default), an optional
 * body, and a bodyDropped flag that defaults to false.
 */
package io.norlero.webviewengine.model

data class WebViewNetworkRequestStarted(
    override val id: String,
    override val tsMs: Long,
    override val type: WebRequestType,
    val url: String,
    val method: String,
    val headers: List<Pair<String, String>> = emptyList(),
    val body: String? = null,
    val bodyDropped: Boolean = false
) : WebViewNetworkEvent

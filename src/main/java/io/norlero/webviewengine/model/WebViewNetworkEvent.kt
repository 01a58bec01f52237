/*
 * Sealed base for network events, each exposing an id, a tsMs value and a request type.
 */
package io.norlero.webviewengine.model

sealed interface WebViewNetworkEvent {
    val id: String
    val tsMs: Long
    val type: WebRequestType
}

/*
 * Tags a string payload with a channel, with tsMs defaulting to the current wall-clock
 * milliseconds.
 */
package io.norlero.webviewengine.model

data class WebViewMessage(
    val channel: String,
    val payload: String,
    val tsMs: Long = System.currentTimeMillis(),
)

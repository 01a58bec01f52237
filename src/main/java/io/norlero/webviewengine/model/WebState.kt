package io.norlero.webviewengine.model

/**
 * Not sealed, and url here is non-null, unlike PageEvent.url.
 */
interface WebState {
    val url: String
    val metrics: WebMetrics
}

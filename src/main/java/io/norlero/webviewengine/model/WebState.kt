package io.norlero.webviewengine.model

/**
 * Not sealed; url is nullable, as every state that implements it keeps it.
 */
interface WebState {
    val url: String?
    val metrics: WebMetrics
}

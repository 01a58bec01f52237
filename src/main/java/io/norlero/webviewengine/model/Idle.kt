/*
 * WebState holding only a nullable URL and metrics that default to WebMetrics().
 */
package io.norlero.webviewengine.model

data class Idle(
    override val url: String?,
    override val metrics: WebMetrics = WebMetrics(),
) : WebState

/*
 * Same shape as Idle, with a nullable URL and metrics defaulting to WebMetrics(), but a distinct
 * WebState type.
 */
package io.norlero.webviewengine.model

data class Loading(
    override val url: String?,
    override val metrics: WebMetrics = WebMetrics(),
) : WebState

/*
 * WebState with a nullable URL, optional error code and description, and metrics defaulting to
 * WebMetrics().
 */
package io.norlero.webviewengine.model

data class Error(
    override val url: String?,
    val code: Int? = null,
    val description: String? = null,
    override val metrics: WebMetrics = WebMetrics(),
) : WebState

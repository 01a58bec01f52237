/*
 * WebState whose metrics and URL both have defaults, so it can be built with no arguments.
 */
package io.norlero.webviewengine.model

data class Initializing(
    override val metrics: WebMetrics = WebMetrics(),
    override val url: String? = null,
) : WebState

/*
 * A PageEvent, not a WebState, with the same URL, code and description fields as Error but no
 * metrics.
 */
package io.norlero.webviewengine.model

data class MainFrameError(
    override val url: String?,
    val code: Int? = null,
    val description: String? = null
) : PageEvent

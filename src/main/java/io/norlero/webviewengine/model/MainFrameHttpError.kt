/*
 * Page event reporting an integer HTTP status code, with an optional description.
 */
package io.norlero.webviewengine.model

data class MainFrameHttpError(
    override val url: String?,
    val statusCode: Int,
    val description: String? = null,
) : PageEvent

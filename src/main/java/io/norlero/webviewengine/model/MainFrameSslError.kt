/*
 * Page event whose integer error code and description both default to null.
 */
package io.norlero.webviewengine.model

data class MainFrameSslError(
    override val url: String?,
    val primaryError: Int? = null,
    val description: String? = null,
) : PageEvent

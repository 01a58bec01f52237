/*
 * Page event that carries only a URL, which may be null.
 */
package io.norlero.webviewengine.model

data class PageFinished(
    override val url: String?,
) : PageEvent

/*
 * Page event holding just a nullable URL, so data-class equality compares that URL alone.
 */
package io.norlero.webviewengine.model

data class PageStarted(
    override val url: String?,
) : PageEvent

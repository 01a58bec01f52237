/*
 * Pairs a tsMs value with a URL that, unlike in page events, cannot be null.
 */
package io.norlero.webviewengine.model

data class UrlHistoryEntry(
    val tsMs: Long,
    val url: String,
)

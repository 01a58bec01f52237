/*
 * Timestamped record of a request's URL, method and headers, kept as an ordered list of pairs so
 * repeated header names survive.
 */
package io.norlero.webviewengine.model

data class InterceptJournalEntry(
    val tsMs: Long,
    val url: String,
    val method: String,
    val headers: List<Pair<String, String>>
)

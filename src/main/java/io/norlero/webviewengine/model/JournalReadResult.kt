/*
 * Bundles a list of JournalEntry items with a Long newCursor value.
 */
package io.norlero.webviewengine.model

data class JournalReadResult(
    val entries: List<JournalEntry>,
    val newCursor: Long
)

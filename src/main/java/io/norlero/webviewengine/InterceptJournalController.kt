/*
 * Gives read access to the engine's intercept journal, with size() and snapshot() forwarding
 * directly to WebViewEngine.
 */
package io.norlero.webviewengine

import io.norlero.webviewengine.model.InterceptJournalEntry

class InterceptJournalController internal constructor(
    private val engine: WebViewEngine,
) {
    fun size(): Int = engine.interceptJournalSize()

    fun snapshot(): List<InterceptJournalEntry> = engine.interceptJournalSnapshot()
}

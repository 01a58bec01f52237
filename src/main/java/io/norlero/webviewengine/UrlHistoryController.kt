/*
 * Gives read access to the engine's URL history; size() and snapshot() forward straight to
 * WebViewEngine.
 */
package io.norlero.webviewengine

import io.norlero.webviewengine.model.UrlHistoryEntry

class UrlHistoryController internal constructor(
    private val engine: WebViewEngine,
) {
    fun size(): Int = engine.urlHistorySize()

    fun snapshot(): List<UrlHistoryEntry> = engine.urlHistorySnapshot()
}

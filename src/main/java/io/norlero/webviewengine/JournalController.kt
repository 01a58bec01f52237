/*
 * Exposes the engine's journal through methods that each forward to a matching journal call on
 * WebViewEngine; the class keeps no state of its own, so ordering, cursor and removal behaviour
 * are all decided by the engine.
 */
package io.norlero.webviewengine

import io.norlero.webviewengine.model.JournalEntry
import io.norlero.webviewengine.model.JournalReadResult

class JournalController internal constructor(
    private val engine: WebViewEngine,
) {
    fun size(): Int = engine.journalSize()

    fun snapshot(): List<JournalEntry> = engine.journalSnapshot()

    fun get(id: String): JournalEntry? = engine.journalGet(id)

    fun remove(id: String): Boolean = engine.journalRemove(id)

    fun clear() = engine.journalClear()

    fun oldestSeq(): Long? = engine.journalOldestSeq()

    fun newestSeq(): Long? = engine.journalNewestSeq()

    /**
     * dequeue defaults to false, and both the cursor and the flag reach journalReadSince
     * unchanged.
     */
    fun readSince(cursor: Long, dequeue: Boolean = false): JournalReadResult {
        return engine.journalReadSince(cursor, dequeue)
    }

    /**
     * Both clearAllBefore methods return the engine's Int result as is.
     */
    fun clearAllBeforeId(id: String): Int {
        return engine.journalClearAllBeforeId(id)
    }

    fun clearAllBeforeSeq(seqExclusive: Long): Int {
        return engine.journalClearAllBeforeSeq(seqExclusive)
    }
}

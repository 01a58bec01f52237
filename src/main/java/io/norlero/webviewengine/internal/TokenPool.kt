/*
 * Interns strings as reference-counted integer ids: equal strings share one id, release lowers the
 * count, and an id whose count reaches zero is reused for the next new string.
 */
package io.norlero.webviewengine.internal

import java.util.ArrayDeque

internal class TokenPool {
    private val strToId = HashMap<String, Int>(256)
    private val idToStr = ArrayList<String?>(256)
    private val refCounts = ArrayList<Int>(256)
    private val freeIds = ArrayDeque<Int>()

    fun acquire(s: String): Int {
        val existing = strToId[s]
        if (existing != null) {
            refCounts[existing]++
            return existing
        }
        // Reuse a released id if one is available, otherwise append a new slot
        val id = if (freeIds.isEmpty()) idToStr.size else freeIds.removeLast()
        // An id equal to the list size means a new slot: with three slots and no free ids, the id
        // is 3.
        if (id == idToStr.size) {
            idToStr.add(s)
            refCounts.add(1)
        } else {
            idToStr[id] = s
            refCounts[id] = 1
        }
        strToId[s] = id
        return id
    }

    fun clear() {
        strToId.clear()
        idToStr.clear()
        refCounts.clear()
        freeIds.clear()
    }

    fun release(id: Int) {
        if (id < 0 || id >= refCounts.size) return
        val count = refCounts[id]
        // A count already at zero means the id is free, so extra releases are ignored.
        if (count <= 0) return
        val next = count - 1
        refCounts[id] = next
        // Last reference gone: free the slot for reuse
        if (next == 0) {
            val old = idToStr[id]
            if (old != null) strToId.remove(old)
            idToStr[id] = null
            freeIds.addLast(id)
        }
    }

    /**
     * Freed or out-of-range ids return the fallback instead of throwing.
     */
    fun resolve(id: Int): String = idToStr.getOrNull(id) ?: ""
}

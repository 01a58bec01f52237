/*
 * Keeps only the newest entries up to a fixed capacity, guarding each access with one lock so that
 * snapshots are consistent copies.
 */
package io.norlero.webviewengine.internal

import java.util.ArrayDeque

internal class BoundedSnapshotJournal<T>(maxEntries: Int) {
    private val capacity = maxEntries.coerceAtLeast(0)
    private val lock = Any()
    private val entries = ArrayDeque<T>()

    fun add(entry: T) {
        // A zero or negative capacity discards every entry without taking the lock.
        if (capacity <= 0) return
        synchronized(lock) {
            entries.addLast(entry)
            // Drop the oldest entries once the capacity is exceeded
            while (entries.size > capacity) entries.removeFirst()
        }
    }

    fun clear() = synchronized(lock) { entries.clear() }
    fun size(): Int = synchronized(lock) { entries.size }
    fun snapshot(): List<T> = synchronized(lock) { entries.toList() }
}

package io.norlero.webviewengine.util

import java.util.Collections

/**
 * A bidirectional map:
 * - forward: K -> V
 * - inverse: V -> K
 *
 * Guarantees (best effort, in-memory):
 * - All keys are unique.
 * - All values are unique.
 *
 * [BiMap] is for (1 <-> 1) relationships
 */
class BiMap<K : Any, V : Any> : Iterable<Map.Entry<K, V>> {

    /**
     * Every mutator updates both maps together, and both keep insertion order for iteration and
     * views.
     */
    private val keyToValue = LinkedHashMap<K, V>()
    private val valueToKey = LinkedHashMap<V, K>()

    val size: Int get() = keyToValue.size
    fun isEmpty(): Boolean = keyToValue.isEmpty()

    // --- Forward API (Map-like) ---

    fun contains(key: K): Boolean = keyToValue.containsKey(key)

    fun containsKey(key: K): Boolean = keyToValue.containsKey(key)

    fun containsValue(value: V): Boolean = valueToKey.containsKey(value)

    fun get(key: K): V? = keyToValue[key]

    /** Inserts or replaces, throwing if [value] is already used by a different [key]. */
    fun put(key: K, value: V): V? = putInternal(key, value, force = false)

    /** Like put, but if [value] is already used by a different [key], it will be removed from that key. */
    fun forcePut(key: K, value: V): V? = putInternal(key, value, force = true)

    /**
     * Drops the previous value but still throws like put on a value held by another key.
     */
    fun set(key: K, value: V) { put(key, value) }

    /** Removes by key, also removing the inverse mapping. Returns previous value or null. */
    fun removeByKey(key: K): V? {
        // V is non-null, so null here only means the key was absent.
        val oldValue = keyToValue.remove(key) ?: return null
        valueToKey.remove(oldValue)
        return oldValue
    }

    /** Removes by value, also removing the inverse mapping. Returns previous key or null. */
    fun removeByValue(value: V): K? {
        val oldKey = valueToKey.remove(value) ?: return null
        keyToValue.remove(oldKey)
        return oldKey
    }

    fun clear() {
        keyToValue.clear()
        valueToKey.clear()
    }

    /** Read-only keys. */
    fun keysView(): Set<K> = Collections.unmodifiableSet(keyToValue.keys)

    /** Read-only values. */
    fun valuesView(): Set<V> = Collections.unmodifiableSet(valueToKey.keys)

    /** Read-only forward map view (K -> V). */
    fun asMapView(): Map<K, V> = Collections.unmodifiableMap(keyToValue)

    /**
     * Mutable inverse view (V -> K).
     * Inverse API intentionally mirrors the forward API so you can treat the BiMap as symmetric.
     */
    val inverse: InverseView by lazy(LazyThreadSafetyMode.NONE) { InverseView() }

    /** Looks up the key mapped to [value]. */
    fun getKey(value: V): K? = valueToKey[value]

    // --- Internal ---

    private fun putInternal(key: K, value: V, force: Boolean): V? {
        // Example: with {a=1, b=2}, forcePut(a, 2) drops b, then the inverse of 1, leaving {a=2}
        // and returning 1.
        val oldValue = keyToValue[key]
        // Re-putting an identical pair neither throws nor reorders anything.
        if (oldValue == value) return oldValue // no change

        // The conflict check runs before any removal, so a rejected put leaves both maps
        // unchanged.
        val existingKeyForValue = valueToKey[value]
        if (existingKeyForValue != null && existingKeyForValue != key) {
            if (!force) {
                throw IllegalArgumentException(
                    "Value '$value' is already mapped to key '$existingKeyForValue' (cannot remap to '$key'). " +
                            "Use forcePut() to override."
                )
            }
            // Forced: detach that key's value
            removeByKey(existingKeyForValue)
        }

        // If key already had an old value, remove old inverse too
        if (oldValue != null) {
            // Without this the old value would still map back to key.
            valueToKey.remove(oldValue)
        }

        // An existing key keeps its forward position, while the value moves to the end of the
        // inverse order.
        keyToValue[key] = value
        valueToKey[value] = key

        // Safety check (should always hold if logic is correct)
        if (keyToValue.size != valueToKey.size) {
            error("BiMap invariant broken: size mismatch.")
        }

        return oldValue
    }

    // --- Iteration / snapshots ---

    /**
     * Iterates forward entries (K -> V).
     * Note: iteration is read-only (remove() is unsupported by design).
     */
    override fun iterator(): MutableIterator<Map.Entry<K, V>> {
        val it = keyToValue.entries.iterator()
        // Entries are wrapped so setValue cannot desync the inverse map.
        return object : MutableIterator<Map.Entry<K, V>> {
            override fun hasNext(): Boolean = it.hasNext()
            override fun next(): Map.Entry<K, V> {
                val e = it.next()
                // Read-only entry backed by the underlying one
                return object : Map.Entry<K, V> {
                    override val key: K get() = e.key
                    override val value: V get() = e.value
                }
            }
            override fun remove() = throw UnsupportedOperationException("Use removeByKey/removeByValue instead.")
        }
    }

    /** Returns a snapshot copy of the forward map (K -> V). */
    fun toMapSnapshot(): Map<K, V> = LinkedHashMap(keyToValue)

    fun forEach(action: (key: K, value: V) -> Unit) {
        keyToValue.forEach { k, v -> action(k, v) }
    }

    override fun toString(): String = keyToValue.toString()

    /**
     * Only the forward map is compared, since the inverse follows from it; hashCode matches.
     */
    override fun equals(other: Any?): Boolean =
        other is BiMap<*, *> && keyToValue == other.keyToValue

    override fun hashCode(): Int = keyToValue.hashCode()

    // --- Inverse view (mutable inverse operations) ---

    inner class InverseView {
        fun getValue(key: K): V? = keyToValue[key]
        fun get(value: V): K? = valueToKey[value]
        fun contains(value: V): Boolean = valueToKey.containsKey(value)
        fun containsKey(value: V) = containsValue(value)
        fun containsValue(key: K) = containsKey(key)
        val size: Int get() = this@BiMap.size

        fun isEmpty(): Boolean = this@BiMap.isEmpty()

        // returns old key if it existed (or null)
        fun put(value: V, key: K): K? {
            // As put in the forward direction: the value's key is replaced, and a key that already
            // holds another value throws.
            val oldKey = valueToKey[value]
            val heldValue = keyToValue[key]
            if (heldValue != null && heldValue != value) {
                throw IllegalArgumentException(
                    "Key '$key' is already mapped to value '$heldValue' (cannot remap to '$value'). " +
                            "Use forcePut() to override."
                )
            }
            putInternal(key, value, force = true)
            return oldKey
        }

        fun forcePut(value: V, key: K): K? {
            val oldKey = valueToKey[value]
            putInternal(key, value, force = true)
            return oldKey
        }

        fun removeByValue(key: K): V? = removeByKey(key)
        fun removeByKey(value: V): K? = removeByValue(value)

        /** Read-only inverse map view (V -> K). */
        fun asMapView(): Map<V, K> = Collections.unmodifiableMap(valueToKey)

        override fun toString(): String = asMapView().toString()
    }
}

/**
 * Calls each BiMap operation once. Every result except the println line is discarded, so only a
 * thrown exception would show here.
 */
fun main() {
        val map = BiMap<String, Int>()
        map.put("a", 1)
        map.put("a", 2)
        map.set("b", 3)

        map.forcePut("c", 2)
        map.get("c")

        map.getKey(3)
        map.containsKey("b")
        map.containsValue(99)

        println("existsKey(x)=" + map.contains("x") + ", existsValue(2)=" + map.inverse.contains(2))

        map.removeByKey("b")
        map.removeByValue(2)

        map.put("x", 10)
        map.put("y", 20)

        map.inverse.get(10)
        map.inverse.put(20, "z")

        map.inverse.forcePut(10, "z")

        map.inverse.removeByKey(10)

        map.asMapView()

        map.keysView()

        map.valuesView()

        map.toMapSnapshot()

        for ((key, value) in map) {
        }

        map.forEach { k, _ -> }

        map.size
        map.isEmpty()

        map.clear()
}

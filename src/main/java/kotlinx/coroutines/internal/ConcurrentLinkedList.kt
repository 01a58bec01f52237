package kotlinx.coroutines.internal

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicIntegerArray
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicReferenceArray
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * Stored as a node's next link to mark the list as closed. No node can be appended after it.
 */
internal val CLOSED: Symbol = Symbol("CLOSED")

private const val POINTERS_SHIFT = 16

// Adds [delta] to the element while [condition] holds for its current value.
@JvmName("addConditionally\$atomicfu\$ATOMIC_ARRAY\$Int")
private fun addConditionallyArray(
        array: AtomicIntegerArray,
        i: Int,
        delta: Int,
        condition: (Int) -> Boolean,
): Boolean {
        // Compare-and-set retry loop. The condition is re-checked on each freshly read value, so
        // the delta is never applied to a value that fails it.
        while (true) {
                val cur = array.get(i)
                if (!condition(cur)) return false
                if (array.compareAndSet(i, cur, cur + delta)) return true
        }
}

/**
 * Same loop as the array variant, applied to a field through its updater.
 */
@JvmName("addConditionally\$atomicfu\$ATOMIC_FIELD_UPDATER\$Int")
private fun addConditionallyFieldUpdater(
        updater: AtomicIntegerFieldUpdater<Any>,
        o: Any,
        delta: Int,
        condition: (Int) -> Boolean,
): Boolean {
        while (true) {
                val cur = updater.get(o)
                if (!condition(cur)) return false
                if (updater.compareAndSet(o, cur, cur + delta)) return true
        }
}

/**
 * Same loop as the array variant, on a single AtomicInteger.
 */
@JvmName("addConditionally\$atomicfu\$BOXED_ATOMIC\$Int")
private fun addConditionallyBoxed(
        integer: AtomicInteger,
        delta: Int,
        condition: (Int) -> Boolean,
): Boolean {
        while (true) {
                val cur = integer.get()
                if (!condition(cur)) return false
                if (integer.compareAndSet(cur, cur + delta)) return true
        }
}

/**
 * Walks to the last node of the list and marks it as closed; returns that node.
 */
@Suppress("UNCHECKED_CAST")
internal fun <N : ConcurrentLinkedListNode<N>> N.close(): N {
        // markAsClosed fails if another thread appends a node first. The loop then re-reads next
        // and continues from the new tail.
        var cur: N = this
        while (true) {
                val next = cur.nextOrClosed
                if (next === CLOSED) return cur
                val node = next as N?
                if (node == null) {
                        if (cur.markAsClosed()) return cur
                        continue
                }
                cur = node
        }
}

/**
 * Finds the segment with the requested id (or a later one) and moves the reference stored in
 * [array] at [i] forward to it.
 */
@Suppress("UNCHECKED_CAST")
@JvmName("findSegmentAndMoveForward\$atomicfu\$ATOMIC_ARRAY\$Any")
internal fun <S : Segment<S>> findSegmentAndMoveForwardArray(
        array: AtomicReferenceArray<Any?>,
        i: Int,
        l: Long,
        segment: S,
        function: (Long, S) -> S,
): SegmentOrClosed<S> {
        // The target segment's pointer count is raised before the CAS, so it cannot be removed
        // while it is being published. After a successful CAS, the replaced segment loses its
        // reference. After a failed CAS, the increment is undone.
        var segment2: S
        while (true) {
                val findSegmentInternal = segment.findSegmentInternal(l, function)
                if (findSegmentInternal.isClosed) {
                        return findSegmentInternal
                }
                segment2 = findSegmentInternal.segment
                while (true) {
                        val obj = array[i]
                        val segment3 = obj as S
                        // The stored reference is already at or past the found segment, so it
                        // never moves backwards.
                        if (segment3.id >= segment2.id) {
                                return findSegmentInternal
                        }
                        if (!segment2.tryIncPointers()) {
                                // The found segment was removed in the meantime, so the search
                                // restarts to find a live one.
                                break
                        }
                        if (array.compareAndSet(i, obj, segment2)) {
                                if (segment3.decPointers()) {
                                        segment3.remove()
                                }
                                return findSegmentInternal
                        } else if (segment2.decPointers()) {
                                segment2.remove()
                        }
                }
        }
}

/**
 * Same protocol as the array variant, on a field through its updater.
 */
@Suppress("UNCHECKED_CAST")
@JvmName("findSegmentAndMoveForward\$atomicfu\$ATOMIC_FIELD_UPDATER\$Any")
internal fun <S : Segment<S>> findSegmentAndMoveForwardFieldUpdater(
        updater: AtomicReferenceFieldUpdater<Any, Any?>,
        o: Any,
        l: Long,
        segment: S,
        function: (Long, S) -> S,
): SegmentOrClosed<S> {
        var segment2: S
        while (true) {
                val findSegmentInternal = segment.findSegmentInternal(l, function)
                if (findSegmentInternal.isClosed) {
                        return findSegmentInternal
                }
                segment2 = findSegmentInternal.segment
                while (true) {
                        val obj = updater.get(o)
                        val segment3 = obj as S
                        if (segment3.id >= segment2.id) {
                                return findSegmentInternal
                        }
                        if (!segment2.tryIncPointers()) {
                                break
                        }
                        if (updater.compareAndSet(o, obj, segment2)) {
                                if (segment3.decPointers()) {
                                        segment3.remove()
                                }
                                return findSegmentInternal
                        } else if (segment2.decPointers()) {
                                segment2.remove()
                        }
                }
        }
}

/**
 * Same protocol as the array variant, on a single AtomicReference.
 */
@Suppress("UNCHECKED_CAST")
@JvmName("findSegmentAndMoveForward\$atomicfu\$BOXED_ATOMIC\$Any")
internal fun <S : Segment<S>> findSegmentAndMoveForwardBoxed(
        reference: AtomicReference<Any?>,
        l: Long,
        segment: S,
        function: (Long, S) -> S,
): SegmentOrClosed<S> {
        var segment2: S
        while (true) {
                val findSegmentInternal = segment.findSegmentInternal(l, function)
                if (findSegmentInternal.isClosed) {
                        return findSegmentInternal
                }
                segment2 = findSegmentInternal.segment
                while (true) {
                        val obj = reference.get()
                        val segment3 = obj as S
                        if (segment3.id >= segment2.id) {
                                return findSegmentInternal
                        }
                        if (!segment2.tryIncPointers()) {
                                break
                        }
                        if (reference.compareAndSet(obj, segment2)) {
                                if (segment3.decPointers()) {
                                        segment3.remove()
                                }
                                return findSegmentInternal
                        } else if (segment2.decPointers()) {
                                segment2.remove()
                        }
                }
        }
}

/**
 * Follows the next links from this segment until one with at least the requested [id] that is
 * not removed is found, appending new segments made by [createNewSegment] where the list ends.
 * Returns [CLOSED] when the list has been closed.
 */
@Suppress("UNCHECKED_CAST")
internal fun <S : Segment<S>> S.findSegmentInternal(
        id: Long,
        createNewSegment: (id: Long, prev: S) -> S,
): SegmentOrClosed<S> {
        var cur: S = this
        // Removed segments are skipped even when their id is large enough, so the result is the
        // first live segment with id >= the requested one.
        while (cur.id < id || cur.isRemoved) {
                val next = cur.nextOrClosed
                if (next === CLOSED) return SegmentOrClosed(CLOSED)
                var segment = next as S?
                if (segment == null) {
                        // New segments are numbered consecutively after cur.
                        segment = createNewSegment(cur.id + 1, cur)
                        // Another thread linked a segment first, so the loop re-reads next and
                        // uses that one.
                        if (!cur.trySetNext(segment)) continue
                        // cur may have been marked removed while the new segment was being linked.
                        // remove() is repeated so that cur is not left in the list.
                        if (cur.isRemoved) cur.remove()
                }
                cur = segment
        }
        return SegmentOrClosed(cur)
}

/**
 * Never returns normally. Only an exception thrown from action ends the loop.
 */
@JvmName("loop\$atomicfu\$ATOMIC_ARRAY\$Any")
private fun loopArray(array: AtomicReferenceArray<Any?>, i: Int, action: (Any?) -> Unit) {
        while (true) {
                action(array.get(i))
        }
}

@JvmName("loop\$atomicfu\$ATOMIC_FIELD_UPDATER\$Any")
private fun loopFieldUpdater(updater: AtomicReferenceFieldUpdater<Any, Any?>, o: Any, action: (Any?) -> Unit) {
        while (true) {
                action(updater.get(o))
        }
}

@JvmName("loop\$atomicfu\$BOXED_ATOMIC\$Any")
private fun loopBoxed(reference: AtomicReference<Any?>, action: (Any?) -> Unit) {
        while (true) {
                action(reference.get())
        }
}

/**
 * Moves the stored reference forward to [segment] unless it already points to a segment with the
 * same or a greater id. Returns false if [segment] has been removed in the meantime.
 */
@Suppress("UNCHECKED_CAST")
@JvmName("moveForward\$atomicfu\$ATOMIC_ARRAY\$Any")
internal fun <S : Segment<S>> moveForwardArray(array: AtomicReferenceArray<Any?>, i: Int, segment: S): Boolean {
        // Same pointer-counting protocol as findSegmentAndMoveForward, without the search. It
        // fails only when the given segment can no longer gain a pointer.
        while (true) {
                val obj = array[i]
                val cur = obj as S
                if (cur.id >= segment.id) return true
                if (!segment.tryIncPointers()) return false
                if (array.compareAndSet(i, obj, segment)) {
                        if (cur.decPointers()) cur.remove()
                        return true
                }
                if (segment.decPointers()) segment.remove()
        }
}

/**
 * Same as the array variant, on a field through its updater.
 */
@Suppress("UNCHECKED_CAST")
@JvmName("moveForward\$atomicfu\$ATOMIC_FIELD_UPDATER\$Any")
internal fun <S : Segment<S>> moveForwardFieldUpdater(
        updater: AtomicReferenceFieldUpdater<Any, Any?>,
        o: Any,
        segment: S,
): Boolean {
        while (true) {
                val obj = updater.get(o)
                val cur = obj as S
                if (cur.id >= segment.id) return true
                if (!segment.tryIncPointers()) return false
                if (updater.compareAndSet(o, obj, segment)) {
                        if (cur.decPointers()) cur.remove()
                        return true
                }
                if (segment.decPointers()) segment.remove()
        }
}

/**
 * Same as the array variant, on a single AtomicReference.
 */
@Suppress("UNCHECKED_CAST")
@JvmName("moveForward\$atomicfu\$BOXED_ATOMIC\$Any")
internal fun <S : Segment<S>> moveForwardBoxed(reference: AtomicReference<Any?>, segment: S): Boolean {
        while (true) {
                val obj = reference.get()
                val cur = obj as S
                if (cur.id >= segment.id) return true
                if (!segment.tryIncPointers()) return false
                if (reference.compareAndSet(obj, segment)) {
                        if (cur.decPointers()) cur.remove()
                        return true
                }
                if (segment.decPointers()) segment.remove()
        }
}

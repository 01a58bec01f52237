/*
 * Checks that BiMap keeps keys and values one-to-one in both directions. put replaces a key's
 * value but throws on a value that another key holds. forcePut takes the value over. The inverse
 * view writes through under the same rules.
 */
package io.norlero.webviewengine.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class BiMapTest {
    @Test
    fun putKeepsBothDirectionsUniqueAndRejectsATakenValue() {
        val map = BiMap<String, Int>()
        map.put("a", 1)
        map.put("a", 2)
        assertNull(map.getKey(1))
        assertEquals("a", map.inverse.get(2))
        assertThrows(IllegalArgumentException::class.java) { map.put("b", 2) }
        assertEquals(1, map.size)
    }

    @Test
    fun forcePutMovesTheValueAndRemovalsClearTheInverse() {
        val map = BiMap<String, Int>()
        map.put("a", 1)
        map.put("b", 2)
        // forcePut("a", 2) removes b, which held 2, and also drops a's old value 1, leaving only a
        // mapped to 2.
        map.forcePut("a", 2)
        assertEquals(mapOf("a" to 2), map.toMapSnapshot())
        assertNull(map.getKey(1))
        assertEquals("a", map.removeByValue(2))
        assertEquals(true, map.isEmpty())
        map.inverse.put(5, "z")
        assertEquals(5, map.get("z"))
    }

    @Test
    fun inversePutReplacesTheValuesKeyAndRejectsATakenKey() {
        val map = BiMap<String, Int>()
        map.put("x", 10)
        map.put("y", 20)
        assertEquals("y", map.inverse.put(20, "z"))
        assertEquals(mapOf("x" to 10, "z" to 20), map.toMapSnapshot())
        assertThrows(IllegalArgumentException::class.java) { map.inverse.put(10, "z") }
        assertEquals(mapOf("x" to 10, "z" to 20), map.toMapSnapshot())
        main()
    }
}

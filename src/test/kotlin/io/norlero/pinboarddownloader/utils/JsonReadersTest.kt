/*
 * Checks JsonPathExplorer and JsonWalker on one document whose strings hold "{", "}" and "]". The
 * explorer must return bracket-notation paths with parsed values, and the walker must return the
 * raw text of each value found by key.
 */
package io.norlero.pinboarddownloader.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class JsonReadersTest {
    private val json = """{"board":{"id":"b1","name":"Trips {old}","tags":["a]","b"]},"next":1}"""

    @Test
    fun definitePathsAndBracketsInsideStrings() {
        val explorer = JsonPathExplorer(json)
        assertEquals(listOf("$['board']['id']" to "b1"), explorer.findPathsAndValues("$.board.id"))
        assertEquals(listOf("$['board']['tags']" to listOf("a]", "b")), explorer.findPathsAndValues("$.board.tags"))

        val walker = JsonWalker(json)
        assertEquals("""{"id":"b1","name":"Trips {old}","tags":["a]","b"]}""", walker.findValues("board").single().second)
        assertEquals("""["a]","b"]""", walker.findValues("tags").single().second)
    }
}

/*
 * Feeds Tools.parseHtmlFindings a page built by hand with its two JSON script blocks, and checks
 * the board, sections, pins and user it extracts. It also checks the page type that
 * Tools.decidePageType picks from the URL and the handler id.
 */
package io.norlero.pinboarddownloader.pinterest.parsers

import io.norlero.pinboarddownloader.data_models.PAGE_TYPE
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class HtmlParsersTest {
    /**
     * One entry of the pins map, keyed by its own id, with a single 236x image; joined with commas
     * inside braces, the entries form a valid JSON object.
     */
    private fun pin(id: String) = """"$id":{"id":"$id","type":"pin","images":{"236x":{"url":"https://i.pinimg.com/236x/aa/$id.jpg","width":236,"height":300}}}"""

    @Test
    fun boardPageGivesPageTypeBoardSectionsAndPins() = runBlocking {
        val owner = """{"id":"u1","type":"user","username":"ann","full_name":"Ann A","board_count":4}"""
        val props = """{"initialReduxState":{
            "boards":{"b1":{"id":"b1","type":"board","name":"Trips","url":"/ann/trips/","section_count":2,"pin_count":3,"owner":$owner}},
            "boardsections":{"s1":{"id":"s1","type":"board_section","title":"Beach","slug":"beach"},"s2":{"id":"s2","type":"board_section","title":"Food","slug":"food"}},
            "pins":{${pin("p1")},${pin("p2")},${pin("p3")}},
            "users":{"u1":$owner}}}"""
        // initialHandlerId comes from __PWS_DATA__, while boards, sections, pins and users come
        // from initialReduxState in __PWS_INITIAL_PROPS__.
        val html = """<html><body><script id="__PWS_DATA__" type="application/json">{"props":{"initialHandlerId":"www/[username]/[slug].js"}}</script>
            <script id="__PWS_INITIAL_PROPS__" type="application/json">$props</script></body></html>"""

        val found = Tools.parseHtmlFindings(html, null)!!
        val decision = Tools.decidePageType("https://www.pinterest.com/ann/trips/", found.initialHandlerId)

        assertEquals(PAGE_TYPE.BOARD, decision.fromHandler)
        assertEquals(PAGE_TYPE.BOARD, decision.decided)
        val board = found.boards.single()
        // pin_count is read into pins, and the owner object nested in the board becomes
        // publishedBy.
        assertEquals(listOf("Trips", "/ann/trips/", 2, 3, "ann"), listOf(board.name, board.url, board.section_count, board.pins, board.publishedBy?.username))
        assertEquals(listOf("Beach", "Food"), found.sections.map { it.title })
        assertEquals(listOf("p1", "p2", "p3"), found.pins.map { it.id })
        assertEquals(listOf("Ann A", 4), found.users.single().let { listOf(it.full_name, it.board_count) })
    }
}

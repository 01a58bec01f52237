/*
 * Checks the board's own-pins feed spec on one canned response. The two pins are parsed through
 * the spec's hard-coded path. The bookmark becomes a Continue state whose token goes into the next
 * request's data parameter, and the bookmark "-end-" reads as the terminal end.
 */
package io.norlero.pinboarddownloader.pinterest.templates

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TemplateFeedTest {
    /**
     * The bookmark is the only part that varies, so one builder serves both the continue case and
     * the end case.
     */
    private fun page(bookmark: String) = """{"resource":{"options":{"board_id":"b1","bookmarks":["$bookmark"]}},
        "resource_response":{"data":[{"id":"p1","type":"pin","images":{"236x":{"url":"https://i.pinimg.com/236x/aa/p1.jpg"}}},
        {"id":"p2","type":"pin","images":{"236x":{"url":"https://i.pinimg.com/236x/aa/p2.jpg"}}}]}}"""

    @Test
    fun feedResponseGivesBookmarkAndEndStops() {
        val spec = TemplateFeedCatalog.boardOwnPins
        val parsed = TemplateParsing.parseEntities(page("tok2"), spec)
        assertEquals(2, parsed.entities.size)
        assertTrue(parsed.usedHardcodedPath)

        val state = TemplateParsing.extractBookmark(page("tok2"), spec.bookmarkPath)
        assertEquals(TemplateBookmarkState.Continue("tok2"), state)
        val next = spec.buildNextRequest(TemplateFeedCatalog.BoardOwnPinsArgs("b1"), "tok2", 25)
        assertEquals("https://www.pinterest.com/resource/BoardFeedResource/get/", next.url)
        assertTrue(next.queryParams.getValue("data").contains(""""page_size":25,"bookmarks":["tok2"]"""))

        assertEquals(TemplateBookmarkState.TerminalEnd, TemplateParsing.extractBookmark(page("-end-"), spec.bookmarkPath))
    }
}

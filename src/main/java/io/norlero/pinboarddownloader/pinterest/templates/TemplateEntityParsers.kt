/*
 * Turns a response body into one entity by locating its feed, parsing every item in it and keeping
 * the first of the requested type. Any exception while finding the feed or parsing it yields null
 * instead of propagating.
 */
package io.norlero.pinboarddownloader.pinterest.templates

import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.data_models.User
import io.norlero.pinboarddownloader.pinterest.parsers.PinterestFeedFinder
import io.norlero.pinboarddownloader.pinterest.utils.Tools

object TemplateEntityParsers {
    private val feedFinder = PinterestFeedFinder()

    private inline fun <reified T> parseFirst(body: String): T? {
        // Reification lets filterIsInstance pick Board, Pin, Section or User out of the mixed list
        // of parsed items.
        val info = runCatching { feedFinder.findFeed(body) }.getOrNull() ?: return null
        return runCatching {
            Tools.parseResponse(body, info.feedPath, info.feedType)
                .filterIsInstance<T>()
                .firstOrNull()
        }.getOrNull()
    }

    /**
     * A board whose url is null or blank falls back to finalUrl.
     */
    fun parseBoardInfo(body: String, finalUrl: String): Board? = parseFirst<Board>(body)?.let { board ->
        board.copy(url = board.url?.takeIf { it.isNotBlank() } ?: finalUrl)
    }

    fun parsePinInfo(body: String): Pin? = parseFirst(body)
    fun parseSectionInfo(body: String): Section? = parseFirst(body)
    fun parseUserInfo(body: String): User? = parseFirst(body)
}

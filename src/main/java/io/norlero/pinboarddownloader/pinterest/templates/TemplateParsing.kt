/*
 * Turns a raw feed response body into a pagination state and a list of entities. extractBookmark
 * reads the next-page token from a configured JSON path, falls back to searching the body, and
 * classifies the result. parseEntities tries the spec's hardcoded feed path and type first, then
 * falls back to a detected feed layout. Both absorb parse failures and return missing or empty
 * results instead of throwing.
 */
package io.norlero.pinboarddownloader.pinterest.templates

import com.jayway.jsonpath.JsonPath
import io.norlero.pinboarddownloader.pinterest.PinterestFeedInfo
import io.norlero.pinboarddownloader.pinterest.parsers.jsonPathSafeConfig
import io.norlero.pinboarddownloader.pinterest.utils.Tools

object TemplateParsing {
    fun extractBookmark(responseBody: String, bookmarkPath: String?): TemplateBookmarkState {
        // A failed or null read on the configured path falls through to the body-wide token search
        // below.
        val bookmarkValue = bookmarkPath?.let { path ->
            runCatching {
                JsonPath.parse(responseBody, jsonPathSafeConfig).read<String?>(path)
            }.getOrNull()
        } ?: run {
            Tools.findPaginationTokenPathAndValue(responseBody)?.second
        }

        return when {
            bookmarkValue == null -> TemplateBookmarkState.Missing
            // "-end-" marks the last page of the feed
            bookmarkValue == "-end-" -> TemplateBookmarkState.TerminalEnd
            // A blank token such as " " also ends pagination, but it is reported apart from the
            // end marker.
            bookmarkValue.isBlank() -> TemplateBookmarkState.TerminalBlank
            else -> TemplateBookmarkState.Continue(bookmarkValue)
        }
    }

    fun parseEntities(responseBody: String, spec: TemplateFeedSpec<*>): TemplateParsedFeed {
        val hardcodedPath = spec.hardcodedFeedPath
        val hardcodedType = spec.hardcodedFeedType
        if (!hardcodedPath.isNullOrBlank() && hardcodedType != null) {
            val hardcodedEntities = runCatching {
                Tools.parseResponse(responseBody, hardcodedPath, hardcodedType)
            }.getOrNull() ?: emptyList()
            // An empty hardcoded result counts as a miss and falls through to detection.
            if (hardcodedEntities.isNotEmpty()) {
                return TemplateParsedFeed(
                    entities = hardcodedEntities,
                    usedHardcodedPath = true,
                    feedInfo = PinterestFeedInfo(
                        feedType = hardcodedType,
                        feedPath = hardcodedPath,
                        count = hardcodedEntities.size,
                    )
                )
            }
        }

        val feedInfo = Tools.getFeedInfo(responseBody)
        val entities = feedInfo?.let {
            runCatching {
                Tools.parseResponse(responseBody, it.feedPath, it.feedType)
            }.getOrNull()
        } ?: emptyList()
        // If no feed info is detected, entities stays empty and feedInfo stays null.
        return TemplateParsedFeed(
            entities = entities,
            usedHardcodedPath = false,
            feedInfo = feedInfo,
        )
    }
}

/*
 * Locates the pin, board, user or section list inside a Pinterest JSON response and returns its
 * JsonPath. Filters built from the configured type tokens run with AS_PATH_LIST to list paths of
 * matching objects. Paths are grouped by splitting around their last array index, so siblings
 * collapse into one [*] path. Each grouped path is read back as values and measured by JSON
 * length, and the largest wins, feed-type priority breaking ties.
 */
package io.norlero.pinboarddownloader.pinterest.parsers

import com.jayway.jsonpath.Configuration
import com.jayway.jsonpath.DocumentContext
import com.jayway.jsonpath.JsonPath
import com.jayway.jsonpath.Option
import io.norlero.pinboarddownloader.pinterest.PinterestFeedInfo
import io.norlero.pinboarddownloader.pinterest.PinterestFeedType
import io.norlero.pinboarddownloader.pinterest.configs.hardcodingProvider
import io.norlero.pinboarddownloader.utils.toJson

class PinterestFeedFinder {

    /**
     * AS_PATH_LIST makes reads return path strings of the matches rather than their values;
     * findFeed reads values through a separate document.
     */
    private val pathFindingConfig =
        Configuration.builder()
            .options(Option.AS_PATH_LIST)
            .build()

    private data class FeedCandidate(
        val feedPath: String,
        val feedType: PinterestFeedType,
        val count: Int,
        val sizeInChars: Int
    )

    /**
     * The greedy first group makes the split fall on the last [n]: $['a'][0]['b'][3]['c'] splits
     * into $['a'][0]['b'], [3] and ['c'].
     */
    private val pathSplitRegex = Regex("^(.*)(\\[\\d+\\])(.*)$")

    // Builds one JsonPath filter per feed type, matching objects whose type or typename fits the type tokens.
    private fun buildSearchCriteria(): Map<PinterestFeedType, String> {
        fun List<String>.toRegexGroup(): String {
            // Tokens are regex-escaped and joined as alternatives, e.g. [a, b.c] becomes (a|b\.c).
            return "(" + this.map { Regex.escape(it) }.joinToString("|") + ")"
        }

        val jsonKeys = hardcodingProvider.current.jsonKeys
        val typeTokens = hardcodingProvider.current.typeTokens
        val typeKey = jsonKeys.type
        val typenameKey = jsonKeys.typename

        val pinTokensRegex = typeTokens.pinTokens.toRegexGroup()
        val boardTokensRegex = typeTokens.boardTokens.toRegexGroup()
        val userTokensRegex = typeTokens.userTokens.toRegexGroup()
        val sectionTokensRegex = typeTokens.sectionTokens.toRegexGroup()

        // Each filter matches objects at any depth whose type or typename key matches the token
        // group, ignoring case.
        return mapOf(
            PinterestFeedType.PIN to "$..[?(@.$typeKey =~ /$pinTokensRegex/i || @.$typenameKey =~ /$pinTokensRegex/i)]",
            PinterestFeedType.BOARD to "$..[?(@.$typeKey =~ /$boardTokensRegex/i || @.$typenameKey =~ /$boardTokensRegex/i)]",
            PinterestFeedType.USER to "$..[?(@.$typeKey =~ /$userTokensRegex/i || @.$typenameKey =~ /$userTokensRegex/i)]",
            PinterestFeedType.SECTION to "$..[?(@.$typeKey =~ /$sectionTokensRegex/i || @.$typenameKey =~ /$sectionTokensRegex/i)]",
        )
    }

    fun findFeed(responseBody: String): PinterestFeedInfo? {
        if (responseBody.isBlank())
            return null

        val doc: DocumentContext =
            JsonPath.using(pathFindingConfig)
                .parse(responseBody)

        val valueDoc: DocumentContext = JsonPath.parse(responseBody)

        val feedCandidates = mutableListOf<FeedCandidate>()
        val feedSearchCriteria = buildSearchCriteria()

        for ((feedType, feedPathQuery) in feedSearchCriteria) {
            // A filter that fails to evaluate only skips that feed type.
            val candidates: List<String> = try {
                doc.read(feedPathQuery)
            } catch (_: Exception) {
                continue
            }

            // Paths that differ only in their last array index share a key, so $['x'][0] through
            // $['x'][24] form one group with count 25.
            val grouped = candidates.groupBy {
                val result: MatchResult? = pathSplitRegex.find(it)
                if (result != null) {
                    // third is true when the path holds an array index that can be widened to [*]
                    Triple(result.groupValues[1], result.groupValues[3], true)
                } else {
                    Triple(it, "", false)
                }
            }

            for (e in grouped) {
                val masterKey = e.key
                val candidateLines = e.value

                if (candidateLines.isEmpty())
                    continue

                var feedPath = masterKey.first
                val pathTail = masterKey.second
                val isArray = masterKey.third
                val feedCount = candidateLines.size

                if (isArray) {
                    // A head $['x'] and tail ['y'] give $['x'][*]['y'], which reads every sibling
                    // at once.
                    feedPath += "[*]$pathTail"
                }

                val feedItems: List<Any?> = try {
                    if (isArray) {
                        valueDoc.read(feedPath)
                    } else {
                        // A path without an index names one object, wrapped here in a one-element
                        // list.
                        valueDoc.read<Any?>(feedPath)?.let { listOf(it) }
                            ?: emptyList()
                    }
                } catch (_: Exception) {
                    continue
                }

                if (feedItems.isEmpty())
                    continue

                // Size is the serialized length of all items together, so a few large objects can
                // outrank a longer list of small ones.
                val feedSize = feedItems.toJson().length
                feedCandidates += FeedCandidate(feedPath, feedType, feedCount, feedSize)
            }
        }

        if (feedCandidates.isEmpty())
            return null

        // The largest serialized size wins; equal sizes go to the higher feedType.priority.
        val selectedCandidate = feedCandidates.maxWithOrNull(
            compareBy<FeedCandidate>({ it.sizeInChars }, { it.feedType.priority })
        )

        return selectedCandidate?.let {
            PinterestFeedInfo(
                it.feedType,
                it.feedPath,
                it.count
            )
        }
    }
}

/*
 * Turns a board-feed response body into a list of Board objects. parse first reads the node at the
 * given JSON path, which may be a list or a single object, then scans the raw text for long
 * numeric keys and parses the value under each one. Both routes hand each object to parse_single,
 * which accepts it only when it has a string id and a board type. A failure at any stage gives
 * fewer boards rather than an exception.
 */
package io.norlero.pinboarddownloader.pinterest.parsers

import com.jayway.jsonpath.JsonPath
import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.pinterest.configs.hardcodingProvider
import io.norlero.pinboarddownloader.utils.JsonWalker
import io.norlero.pinboarddownloader.utils.sout

class BoardsParser {

    /**
     * Board type tokens, read once when the parser is built.
     */
    private val strings = hardcodingProvider.current

    // find the boards at the feed path of the response json, then scan the raw body as a fallback
    fun parse(responseBody: String, feedPath: String): List<Board> {
        // Blank input is logged and gives an empty list without any parsing.
        if (responseBody.isBlank() || feedPath.isBlank()) {
            sout("BoardsParser.parse: blank input feedPath='${feedPath}'"); return emptyList()
        }
        // Insertion order is kept, so boards from the feed path come before boards from the scan.
        val resultsSet = linkedSetOf<Board>()
        // jpath
        try {
            // Collapses a backslash-backslash-quote sequence into backslash-quote before the text
            // is parsed as JSON.
            val cleanedJson = responseBody.replace("\\\\\"", "\\\"")
            val document = JsonPath.parse(cleanedJson, jsonPathSafeConfig)
            // A node that is neither a list nor an object, such as null or a string, adds nothing.
            when (val node = document.read<Any?>(feedPath)) {
                is List<*> -> resultsSet += node.mapNotNull { (it as? Map<String, Any?>)?.let(::parse_single) }
                is Map<*, *> -> parse_single(node as Map<String, Any?>)?.let { resultsSet += it }
            }
        } catch (e: Exception) {
            // fall through to the regex scan
        }
        // fallback json regex
        try {
            // Matches a quoted key of 14 to 22 digits followed by a colon, e.g.
            // "123456789012345":, and captures only the digits.
            val keyRegex = Regex("\\\"(\\d{14,22})\\\":")
            val keys = keyRegex.findAll(responseBody)
                .map { it.groups[1]!!.value }
                .toList()
            val jsonWalker = JsonWalker(responseBody)
            resultsSet += keys
                .mapNotNull { key -> jsonWalker.findValues(key).firstOrNull()?.second }
                .mapNotNull { json ->
                    runCatching {
                        // The text found under each key is parsed and its root is read as an
                        // object; text that is not an object is dropped.
                        parse_single(JsonPath.parse(json, jsonPathSafeConfig).read<Map<String, Any?>>("$"))
                    }.getOrNull()
                }
        } catch (e: Exception) {
            // keep what the feed path gave
        }
        // Counts before the id dedup, so the logged number can exceed the returned size.
        sout("BoardsParser: found: ${resultsSet.size}")
        // one board per id
        return resultsSet.distinctBy { it.id }
    }

    fun parse_single(dataObj: Map<String, Any?>): Board? {
        // value at a top-level key, null when missing or unreadable
        fun typedValue(key: String): Any? {
            // Builds a new document from the map on every lookup.
            val context = JsonPath.parse(dataObj, jsonPathSafeConfig)
            return runCatching { context.read<Any?>("$.$key") }.getOrNull()
        }

        // parse
        return runCatching {
            // An early return here exits parse_single with null, since runCatching is inline.
            val id = typedValue("id") as? String ?: return null
            // type check against the board tokens
            val rawType = ParsingUtils.getType(JsonPath.parse(dataObj, jsonPathSafeConfig)) ?: return null
            if (rawType.lowercase() !in strings.typeTokens.boardTokens) return null
            // values of the object, for bulk scans
            val valuesIndex: List<Any?> =
                JsonPath.parse(dataObj, jsonPathSafeConfig).read("$.*")
            val stringValues = valuesIndex.filterIsInstance<String>()
            // Only Int values count, so an entry stored as Long is skipped by the key-substring
            // fallbacks.
            val intEntries = dataObj.entries.filter { it.value is Int }
            // resolve props
            val thumbnailUrl = (typedValue("image_cover_url") ?: typedValue("image_square_url")
            ?: typedValue("image_medium_url") ?: typedValue("image_cover_hd_url")) as? String
            ?: stringValues.firstOrNull { it.endsWith(".jpg") }
            val boardSectionCount = (typedValue("section_count") ?: typedValue("sections_count")) as? Int
            ?: (intEntries.firstOrNull { it.key.contains("section") }?.value as? Int)
            val boardPinCount = (typedValue("pin_count") ?: typedValue("pins_count")) as? Int
            ?: intEntries.firstOrNull { it.key.contains("pin") }?.value as? Int
            val name = (typedValue("name") ?: typedValue("title") ?: typedValue("slug")) as? String
            val boardFollowCount = (typedValue("follower_count") ?: typedValue("followers_count")) as? Int
            ?: intEntries.firstOrNull { it.key.contains("follower") }?.value as? Int
            val description = (typedValue("description") ?: typedValue("board_description")
            ?: typedValue("about")) as? String
            // The fallback accepts a value shaped like "/user/board/": two path segments and a
            // trailing slash.
            val link = (typedValue("url")) as? String ?: stringValues.firstOrNull { it.matches(Regex("^/[^/]+/[^/]+/$")) }
            // Uses owner or user if present, otherwise the first top-level object whose type is a
            // user token.
            val owner = ((typedValue("owner") ?: typedValue("user")) as? Map<String, Any?>
                ?: valuesIndex.find { it is Map<*, *> && (it as? Map<String, Any?>)?.let { candidate ->
                    ParsingUtils.getType(JsonPath.parse(candidate)) in hardcodingProvider.current.typeTokens.userTokens
                } ?: false } as? Map<String, Any?>)?.let { UsersParser().parse_single(it) }
            Board(
                id = id,
                image = thumbnailUrl,
                section_count = boardSectionCount,
                pins = boardPinCount,
                name = name,
                follows = boardFollowCount,
                description = description,
                url = link,
                publishedBy = owner
            )
        }.getOrNull()
    }
}

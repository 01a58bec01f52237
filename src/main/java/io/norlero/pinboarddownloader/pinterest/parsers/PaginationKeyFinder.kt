package io.norlero.pinboarddownloader.pinterest.parsers

import io.norlero.pinboarddownloader.pinterest.configs.hardcodingProvider
import io.norlero.pinboarddownloader.utils.JsonPathExplorer

/**
 * Finds datasource pagination token key/value across Pinterest response shapes.
 */
class PaginationKeyFinder {

    private data class PaginationPattern(
        val keyName: String,
        val parentKey: String? = null,
        val isList: Boolean
    )

    /**
     * Returns the first pagination token found as:
     * - first: full JSONPath to the value
     * - second: token value
     *
     * Tries tokens under options, page_info and variables first,
     * then falls back to the bare keys anywhere in the JSON.
     */
    fun findPaginationTokenPathAndValue(json: String): Pair<String, String>? {
        if (json.isBlank()) return null

        val explorer = JsonPathExplorer(json)

        val pinterestKeys = hardcodingProvider.current.jsonKeys

        /**
         * List order is priority. The first pattern giving a non-blank string wins.
         */
        val patterns = listOf(
            // 1) Bookmarks under options
            PaginationPattern(pinterestKeys.bookmarks, pinterestKeys.options, isList = true),
            // 2) Page info end cursor (prefer page_info)
            PaginationPattern(pinterestKeys.endCursor, pinterestKeys.pageInfo, isList = false),
            // 3) Variables cursor
            PaginationPattern(pinterestKeys.cursor, pinterestKeys.variables, isList = false),
            // 4) Generic fallbacks
            PaginationPattern(pinterestKeys.bookmarks, isList = true),
            PaginationPattern(pinterestKeys.cursor, isList = false)
        )

        // Every parent-scoped path is tried before any bare key.
        for (scoped in listOf(true, false)) for (pattern in patterns) {
            val candidates = buildList {
                // List-valued tokens are addressed through their first element.
                val suffix = if (pattern.isList) "[0]" else ""
                // For example, parent "options" and key "bookmarks" try "$..options.bookmarks[0]"
                // in the first round and the bare "$..bookmarks[0]" in the second.
                if (scoped) pattern.parentKey?.let { add("$..$it.${pattern.keyName}$suffix") }
                else add("$..${pattern.keyName}$suffix")
            }

            for (path in candidates) {
                // A match may be a list or a string. Blank values, empty lists and other types are
                // passed over in favour of the next match.
                val hit = explorer.findPathsAndValues(path).firstOrNull { (_, v) ->
                    val s = when (v) {
                        is List<*> -> v.firstOrNull() as? String
                        is String -> v
                        else -> null
                    }
                    !s.isNullOrBlank()
                }
                if (hit != null) {
                    val v = when (val value = hit.second) {
                        is List<*> -> value.firstOrNull() as? String
                        is String -> value
                        else -> null
                    }
                    // The returned path is the concrete path of the hit, not the wildcard pattern.
                    if (!v.isNullOrBlank()) return hit.first to v
                }
            }
        }

        return null
    }

}

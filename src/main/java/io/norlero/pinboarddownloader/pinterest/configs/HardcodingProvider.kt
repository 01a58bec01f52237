/*
 * Supplies the JSON key names, values and type tokens for Pinterest API data, starting from
 * built-in defaults. The provider object exposes the active set through current, and
 * overrideFromJson swaps in a whole new set parsed from JSON.
 */
package io.norlero.pinboarddownloader.pinterest.configs

import com.google.gson.Gson

private val defaultPinterestApiStrings = PinterestApiStrings(
    jsonKeys = JsonKeys(
        dataParam = "data",
        options = "options",
        bookmarks = "bookmarks",
        variables = "variables",
        cursor = "cursor",
        count = "count",
        pageInfo = "pageInfo",
        endCursor = "endCursor",
        id = "id",
        type = "type",
        typename = "__typename",
        queryHash = "queryHash",
        fieldSetKey = "field_set_key",
    ),
    jsonValues = JsonValues(
        profile = "profile",
    ),
    typeTokens = TypeTokens(
        sectionTokens = listOf("board_section", "boardsection", "section"),
        pinTokens = listOf("pin"),
        boardTokens = listOf("board"),
        userTokens = listOf("user"),
    ),
)

// App-scoped provider with JSON override support
object hardcodingProvider {
    // Volatile so that a set swapped in on one thread is seen by readers on other threads.
    @Volatile
    private var _current: PinterestApiStrings = defaultPinterestApiStrings
    val current: PinterestApiStrings
        get() = _current

    private val gson = Gson()
    fun overrideFromJson(json: String) {
        // Malformed JSON or a null parse result is ignored, which keeps the previous set.
        runCatching { gson.fromJson(json, PinterestApiStrings::class.java) }
            .getOrNull()?.let { _current = it }
    }
}

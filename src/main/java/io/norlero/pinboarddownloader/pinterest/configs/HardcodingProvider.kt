package io.norlero.pinboarddownloader.pinterest.configs

/**
 * Fixed default strings for the Pinterest API. Section carries three alternative type tokens,
 * while pin, board and user carry one each.
 */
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
        section = listOf("board_section", "boardsection", "section"),
        pin = listOf("pin"),
        board = listOf("board"),
        user = listOf("user"),
    ),
)

package io.norlero.pinboarddownloader.data_models

/**
 * What a page's server-rendered scripts hold: the handler id from __PWS_DATA__, the entities and
 * the current search from __PWS_INITIAL_PROPS__.
 */
data class HtmlSSRFindings(
    val initialHandlerId: String? = null,
    val boards: List<Board> = emptyList(),
    val pins: List<Pin> = emptyList(),
    val sections: List<Section> = emptyList(),
    val users: List<User> = emptyList(),
    val search_query: String? = null,
    val search_scope: String? = null,
)

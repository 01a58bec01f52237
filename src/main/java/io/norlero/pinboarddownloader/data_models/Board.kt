package io.norlero.pinboarddownloader.data_models

/**
 * section_count, pins and follows are counts; url is the board's path such as "/user/board/".
 */
data class Board(
    val id: String,
    val image: String? = null,
    val section_count: Int? = null,
    val pins: Int? = null,
    val name: String? = null,
    val follows: Int? = null,
    val description: String? = null,
    val url: String? = null,
    val publishedBy: User? = null,
) : CoreEntity

package io.norlero.webviewengine

/**
 * A pattern matches a video extension at the end of a URL, with an optional query string after it.
 */
object DefaultBlockPatterns {
    // URL patterns for video files and streams.
    val video: List<String> = listOf(
        """\.(mp4|webm|m4v|mov|m3u8|ts)(\?.*)?${'$'}""",
    )
}

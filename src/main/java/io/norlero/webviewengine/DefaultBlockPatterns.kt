package io.norlero.webviewengine

/**
 * A media pattern matches an image or video extension at the end of a URL, with an optional query
 * string after it; a tracker pattern matches a tracker's host.
 */
object DefaultBlockPatterns {
    // URL patterns for video files and streams.
    val video: List<String> = listOf(
        """\.(mp4|webm|m4v|mov|m3u8|ts)(\?.*)?${'$'}""",
    )

    // URL patterns for image files.
    val image: List<String> = listOf(
        """\.(jpe?g|png|gif|webp|avif|bmp|ico)(\?.*)?${'$'}""",
    )

    // Hosts of common trackers, blocked when the blocklist takes the recommended trackers.
    val trackers: List<String> = listOf(
        """^https?://([^/]*\.)?(google-analytics\.com|googletagmanager\.com|doubleclick\.net|googlesyndication\.com)/""",
    )
}

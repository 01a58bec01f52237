/*
 * Downloads an HLS stream into the app cache. The master playlist is first resolved to separate
 * video and audio media playlist URLs, and both tracks are then fetched and muxed into one file.
 * clearPinmuxFolder wipes and recreates the cache's pinmux folder.
 */
package io.norlero.pinboarddownloader.m3u8_utils

import android.content.Context
import java.io.File
import okhttp3.OkHttpClient

/**
 * Borra y recrea la carpeta `pinmux/` dentro de cacheDir.
 */
fun clearPinmuxFolder(context: Context): Boolean {
    val folder = File(context.cacheDir, "pinmux")
    var ok = true
    if (folder.exists()) {
        ok = folder.deleteRecursively()
    }
    // recrea la carpeta
    ok = folder.mkdirs() && ok
    return ok
}

suspend fun downloadM3U8PinterestToCache(
    context: Context,
    m3u8Url: String,
    client: OkHttpClient,
    maxHeight: Int = 1080,
    extraHeaders: Map<String, String> = emptyMap(),
    perCallTimeoutMs: Long = 120_000L,
    stallTimeoutMs: Long = 30_000L
): File? {
    // 1) Resolver master → URLs de las media playlists de vídeo y audio
    val (videoMediaPlaylistUrl, audioMediaPlaylistUrl) = resolvePinterestTrackUrls(
        client = client,
        masterUrl = m3u8Url,
        maxHeight = maxHeight,
        headers = extraHeaders,
        perCallTimeoutMs = perCallTimeoutMs
    )

    // Both tracks are required: if either URL is missing, null is returned without downloading.
    if (videoMediaPlaylistUrl == null || audioMediaPlaylistUrl == null) return null

    // For example, ".../abc123.m3u8" gives the id "abc123".
    val baseName = m3u8Url.substringAfterLast("/").substringBefore(".")

    // 2) Descargar pistas y muxear
    return downloadAndMuxPinterest(
        context = context,
        id = baseName,
        videoUrl = videoMediaPlaylistUrl,
        audioUrl = audioMediaPlaylistUrl,
        client = client,
        extraHeaders = extraHeaders,
        perCallTimeoutMs = perCallTimeoutMs,
        stallTimeoutMs = stallTimeoutMs
    )
}

/*
 * Adapts the engine's DownloadConfig to the m3u8_utils download call.
 */
package io.norlero.pinboarddownloader.downloading_engine

import android.content.Context
import io.norlero.pinboarddownloader.m3u8_utils.downloadM3U8PinterestToCache
import java.io.File
import okhttp3.OkHttpClient

/** The engine's way into m3u8_utils: an HLS master playlist muxed into an MP4 in the cache. */
object M3U8Support {
    /**
     * Only perCallTimeoutMs and stallTimeoutMs from config are passed on, and the File or null
     * result comes back unchanged.
     */
    suspend fun resolveAndMuxToCache(
        context: Context,
        client: OkHttpClient,
        masterUrl: String,
        preferredHeight: Int,
        headers: Map<String, String>,
        config: DownloadConfig,
    ): File? = downloadM3U8PinterestToCache(
        context, masterUrl, client, preferredHeight, headers, config.perCallTimeoutMs, config.stallTimeoutMs
    )
}

/*
 * Parses HLS master and media playlists and, for a Pinterest video, picks the single file behind
 * the chosen video variant and its audio rendition. resolvePinterestTrackUrls fetches the master
 * and selects a variant by height. It then fetches each chosen media playlist through
 * trackFileUrl, which keeps a track only when all its segments name one unencrypted file. Relative
 * URIs are resolved against the playlist they appear in.
 */
package io.norlero.pinboarddownloader.m3u8_utils

import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

private val ATTR = Regex("""([A-Z0-9-]+)=("[^"]*"|[^,]*)""")

/**
 * Quoted values may contain commas, so BANDWIDTH=800000,RESOLUTION=640x360,CODECS="avc1,mp4a"
 * yields 800000, 640x360 and avc1,mp4a, with the quotes removed.
 */
private fun attributes(line: String): Map<String, String> =
    ATTR.findAll(line.substringAfter(':')).associate { it.groupValues[1] to it.groupValues[2].trim('"') }

internal fun parseMasterPlaylist(text: String, base: URI): MasterPlaylist {
    val variants = mutableListOf<Variant>()
    val audio = mutableListOf<AudioRendition>()
    val lines = text.lines().map { it.trim() }
    lines.forEachIndexed { i, line ->
        if (line.startsWith("#EXT-X-STREAM-INF:")) {
            val a = attributes(line)
            // The variant's URI is the next line that is neither blank nor a tag; if none is left,
            // the entry is skipped.
            val uri = lines.drop(i + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") } ?: return@forEachIndexed
            // "640x360" gives width 640 and height 360; a malformed value leaves both null.
            val res = a["RESOLUTION"]?.split('x')
            variants += Variant(
                base.resolve(uri), res?.getOrNull(0)?.toIntOrNull(), res?.getOrNull(1)?.toIntOrNull(),
                a["BANDWIDTH"]?.toLongOrNull(), a["CODECS"], a["AUDIO"]
            )
        } else if (line.startsWith("#EXT-X-MEDIA:")) {
            val a = attributes(line)
            // Only audio renditions are kept, and a missing GROUP-ID becomes the empty string.
            if (a["TYPE"] == "AUDIO") audio += AudioRendition(
                a["GROUP-ID"].orEmpty(), a["URI"]?.let { base.resolve(it) }, a["NAME"],
                a["AUTOSELECT"] == "YES", a["DEFAULT"] == "YES"
            )
        }
    }
    return MasterPlaylist(variants, audio.groupBy { it.groupId })
}

internal fun parseMediaPlaylist(text: String, base: URI): MediaPlaylist {
    val lines = text.lines().map { it.trim() }
    val map = lines.firstOrNull { it.startsWith("#EXT-X-MAP:") }?.let { attributes(it)["URI"] }
    // Segment URIs form a set, so a file named by many segment lines counts once. Any KEY whose
    // method is not NONE, or that names no method, marks the playlist encrypted.
    return MediaPlaylist(
        mapUri = map?.let { base.resolve(it).toString() },
        uniqueSegmentUris = lines.filter { it.isNotEmpty() && !it.startsWith("#") }.map { base.resolve(it).toString() }.toSet(),
        encrypted = lines.any { it.startsWith("#EXT-X-KEY:") && attributes(it)["METHOD"] != "NONE" },
    )
}

private fun fetchText(client: OkHttpClient, url: String, headers: Map<String, String>, perCallTimeoutMs: Long): String {
    val req = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
    // The timeout covers the whole call, and a non-2xx status becomes an IOException.
    return client.newCall(req).apply { timeout().timeout(perCallTimeoutMs, TimeUnit.MILLISECONDS) }.execute().use { resp ->
        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} for $url")
        resp.body!!.string()
    }
}

/** The one file a media playlist's segments (and init map) all point into, or null if it has several or is encrypted. */
private fun trackFileUrl(client: OkHttpClient, playlist: URI, headers: Map<String, String>, perCallTimeoutMs: Long): String? {
    val media = parseMediaPlaylist(fetchText(client, playlist.toString(), headers, perCallTimeoutMs), playlist)
    if (media.encrypted) return null
    // A map and segments that all name one file give that file; two different files give null.
    return (listOfNotNull(media.mapUri) + media.uniqueSegmentUris).toSet().singleOrNull()
}

/**
 * Video and audio track files of a master playlist: the tallest variant at or below [maxHeight]
 * (the lowest one if all are taller) and the default (else autoselect, else first) rendition of its
 * audio group. A track that can't be resolved is null.
 */
fun resolvePinterestTrackUrls(
    client: OkHttpClient,
    masterUrl: String,
    maxHeight: Int,
    headers: Map<String, String>,
    perCallTimeoutMs: Long,
): Pair<String?, String?> {
    val master = parseMasterPlaylist(fetchText(client, masterUrl, headers, perCallTimeoutMs), URI(masterUrl))
    // Heights 360, 720 and 1080 with maxHeight 720 pick 720, with bandwidth breaking ties;
    // maxHeight 240 falls back to 360. A missing height counts as 0.
    val variant = master.variants.filter { (it.height ?: 0) <= maxHeight }
        .maxWithOrNull(compareBy<Variant>({ it.height ?: 0 }, { it.bandwidth ?: 0L }))
        ?: master.variants.minByOrNull { it.height ?: 0 }
        ?: return null to null
    // Renditions without a URI are left out, and a variant without an audio group finds none.
    val group = master.audioGroups[variant.audioGroupId].orEmpty().filter { it.uri != null }
    val audio = group.firstOrNull { it.isDefault } ?: group.firstOrNull { it.autoselect } ?: group.firstOrNull()
    // Each track costs one more fetch, and its IOException is not caught here.
    return trackFileUrl(client, variant.uri, headers, perCallTimeoutMs) to
        audio?.uri?.let { trackFileUrl(client, it, headers, perCallTimeoutMs) }
}

package io.norlero.pinboarddownloader.m3u8_utils

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.buffer
import okio.sink

private const val UA = "Mozilla/5.0 (Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/118 Safari/537.36"

suspend fun downloadToFile(
    client: OkHttpClient,
    url: String,
    outFile: File,
    extraHeaders: Map<String, String> = mapOf(
        "Referer" to "https://www.pinterest.com/",
        "User-Agent" to UA
    ),
    perCallTimeoutMs: Long = 120_000,
    stallTimeoutMs: Long = 30_000
) {
    val req = Request.Builder().url(url).apply {
        // header() replaces any earlier value with the same name.
        extraHeaders.forEach { (k, v) -> header(k, v) }
    }.build()

    client.newCall(req).apply { timeout().timeout(perCallTimeoutMs, TimeUnit.MILLISECONDS) }.execute().use { resp ->
        if (!resp.isSuccessful) error("HTTP ${resp.code} for $url")
        outFile.sink().buffer().use { sink ->
            resp.body!!.source().use { src ->
                src.timeout().timeout(stallTimeoutMs, TimeUnit.MILLISECONDS)
                sink.writeAll(src)
            }
        }
    }
}

private fun findTrack(extractor: MediaExtractor, mimePrefix: String): Pair<Int, MediaFormat>? {
    for (i in 0 until extractor.trackCount) {
        val fmt = extractor.getTrackFormat(i)
        // Tracks with no MIME type are skipped.
        val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
        if (mime.startsWith(mimePrefix)) return i to fmt
    }
    return null
}

private fun peekFirstSampleTimeUs(extractor: MediaExtractor, track: Int): Long? {
    extractor.selectTrack(track)
    val t = extractor.sampleTime
    val out = if (t >= 0) t else null
    // Seeks back to the start after peeking so that copyTrack reads from the first sample; the
    // track stays selected.
    runCatching { extractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC) }
    return out
}

// Maps MediaExtractor sample flags to MediaCodec buffer flags.
private fun toBufferInfoFlags(extractorFlags: Int): Int {
    var flags = if ((extractorFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
    if ((extractorFlags and MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) != 0) {
        flags = flags or MediaCodec.BUFFER_FLAG_PARTIAL_FRAME
    }
    if ((extractorFlags and MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0) {
        error("Encrypted samples are not supported for passthrough muxing.")
    }
    return flags
}

private fun copyTrack(
    extractor: MediaExtractor,
    srcTrack: Int,
    muxer: MediaMuxer,
    dstTrack: Int,
    ptsOffsetUs: Long = 0L
) {
    extractor.selectTrack(srcTrack)
    val buf = ByteBuffer.allocateDirect(1 shl 20) // 1 MB
    val info = MediaCodec.BufferInfo()

    while (true) {
        info.offset = 0
        info.size = extractor.readSampleData(buf, 0)
        // A negative size means the selected track has no more samples.
        if (info.size < 0) break
        info.presentationTimeUs = extractor.sampleTime + ptsOffsetUs
        info.flags = toBufferInfoFlags(extractor.sampleFlags)
        muxer.writeSampleData(dstTrack, buf, info)
        extractor.advance()
    }
    runCatching { extractor.unselectTrack(srcTrack) }
}

fun muxToMp4(videoFile: File, audioFile: File, outFile: File) {
    val vEx = MediaExtractor()
    val aEx = MediaExtractor()
    val muxer = MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

    try {
        vEx.setDataSource(videoFile.absolutePath)
        aEx.setDataSource(audioFile.absolutePath)

        val (vi, vFmt) = findTrack(vEx, "video/") ?: error("No video track in ${videoFile.name}")
        val (ai, aFmt) = findTrack(aEx, "audio/") ?: error("No audio track in ${audioFile.name}")

        // Tracks and the orientation hint must be set before start(), because MediaMuxer rejects
        // them afterwards.
        val vo = muxer.addTrack(vFmt)
        val ao = muxer.addTrack(aFmt)

        if (vFmt.containsKey(MediaFormat.KEY_ROTATION)) {
            muxer.setOrientationHint(vFmt.getInteger(MediaFormat.KEY_ROTATION))
        }

        muxer.start()

        // Normalize PTS so both tracks start near 0.
        val start = listOfNotNull(peekFirstSampleTimeUs(vEx, vi), peekFirstSampleTimeUs(aEx, ai)).minOrNull() ?: 0L
        val offset = -start

        copyTrack(vEx, vi, muxer, vo, offset)
        copyTrack(aEx, ai, muxer, ao, offset)
    } finally {
        // stop() throws if the muxer never started, so each step is wrapped and every release
        // still runs.
        runCatching { muxer.stop() }
        runCatching { muxer.release() }
        runCatching { vEx.release() }
        runCatching { aEx.release() }
    }
}

/**
 * Every character outside the allowed set becomes "_", so "a/b:c" turns into "a_b_c" and the name
 * has no path separator.
 */
private fun safeId(id: String) = id.replace(Regex("[^A-Za-z0-9._-]"), "_")

suspend fun downloadAndMuxPinterest(
    context: Context,
    id: String,
    videoUrl: String,
    audioUrl: String,
    client: OkHttpClient,
    extraHeaders: Map<String, String> = mapOf(
        "Referer" to "https://www.pinterest.com/",
        "User-Agent" to UA
    ),
    perCallTimeoutMs: Long = 120_000,
    stallTimeoutMs: Long = 30_000
): File {
    val dir = File(context.cacheDir, "pinmux").apply { mkdirs() }
    val safe = safeId(id)

    val vTmp = File(dir, "video_${safe}.cmfv")
    val aTmp = File(dir, "audio_${safe}.cmfa")
    val outFile = File(dir, "output_${safe}.mp4")

    downloadToFile(client, videoUrl, vTmp, extraHeaders, perCallTimeoutMs, stallTimeoutMs)
    downloadToFile(client, audioUrl, aTmp, extraHeaders, perCallTimeoutMs, stallTimeoutMs)

    muxToMp4(vTmp, aTmp, outFile)

    // Temp files are removed only after a successful mux; any exception leaves them in the cache
    // directory.
    runCatching { vTmp.delete() }
    runCatching { aTmp.delete() }

    return outFile
}

package io.norlero.pinboarddownloader.downloading_engine

import android.os.Environment

/** Tuning of [DownloadEngine]; times are in milliseconds. */
data class DownloadConfig(
    val maxConcurrency: Int = 4,
    val baseInitialDelayMs: Long = 0L,
    val enableAdaptiveParallelTuning: Boolean = false,
    val connectTimeoutMs: Long = 15_000L,
    val readTimeoutMs: Long = 30_000L,
    val perCallTimeoutMs: Long = 120_000L,
    val stallTimeoutMs: Long = 30_000L,
    val itemTimeoutMs: Long = 600_000L,
    val retriesWhenHealthy: Int = 3,
    val retryBackoffBaseMs: Long = 1_000L,
    val bufferSizeBytes: Int = 64 * 1024,
    val enableCookies: Boolean = false,
    /** MediaStore RELATIVE_PATH root (below API 29: folder under external storage). */
    val mediaStoreRelativeRoot: String = Environment.DIRECTORY_DOWNLOADS,
)

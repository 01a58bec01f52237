package io.norlero.pinboarddownloader.pinterest.orchestrator

/**
 * Retry metadata for failed tasks
 */
data class RetryMeta(
    var attempts: Int = 0,
    var lastError: String? = null,
    var firstFailedAtMs: Long = 0L,
    var lastFailedAtMs: Long = 0L
)

package io.norlero.pinboarddownloader.pinterest.orchestrator

/**
 * Task progress counters
 * @property hasStarted true when session is started.
 * @property isFinding Discovery/Scanning active.
 * @property isRetrying Retry processing active.
 * @property runEnded true after the run has ended.
 * @property wasStopped true when session was stopped.
 * @property pinsDiscovered Total pins found.
 * @property downloadsQueued Items enqueued for download.
 * @property downloadsCompleted Successful downloads.
 * @property downloadsFailed Download failures.
 * @property retryPendingCount retry items are pending.
 */
data class ProgressCounters(
    val hasStarted: Boolean = false,

    val isFinding: Boolean = false,
    val isRetrying: Boolean = false,

    val runEnded: Boolean = false,
    val wasStopped: Boolean = false,

    val pinsDiscovered: Int = 0,
    val downloadsQueued: Int = 0,
    val downloadsCompleted: Int = 0,
    val downloadsFailed: Int = 0,
    val retryPendingCount: Int = 0
)

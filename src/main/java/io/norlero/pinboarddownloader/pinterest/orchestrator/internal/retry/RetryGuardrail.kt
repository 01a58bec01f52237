/*
 * Keeps failure timestamps in arrival order so expired ones drop off the front. The trip check
 * runs on each failure, and snapshot recomputes it against the current clock without pruning.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.retry

import android.os.SystemClock
import kotlin.collections.ArrayDeque

/**
 * Counts retryable failures and trips once too many fall inside the time window or too many
 * occur in a row without a success in between.
 */
class RetryGuardrail(
  private val windowMs: Long = 60_000L,
  private val maxInWindow: Int = 5,
  private val maxConsecutive: Int = 3,
) {
  private val failuresAtMs = ArrayDeque<Long>()
  private var consecutiveRetryableFailures: Int = 0

  fun onRetryableFailure(nowMs: Long = SystemClock.elapsedRealtime()): Boolean {
    consecutiveRetryableFailures += 1
    failuresAtMs.addLast(nowMs)
    // Drops entries older than windowMs. An entry exactly windowMs old stays, so failures at 0 and
    // 60_000 both count.
    while (failuresAtMs.isNotEmpty() && nowMs - failuresAtMs.first() > windowMs) {
      failuresAtMs.removeFirst()
    }
    // With the defaults, a third failure in a row trips even if the failures are minutes apart.
    return failuresAtMs.size >= maxInWindow || consecutiveRetryableFailures >= maxConsecutive
  }

  /**
   * Clears only the streak. Timestamps still in the window keep counting toward maxInWindow.
   */
  fun onSuccess() {
    consecutiveRetryableFailures = 0
  }

  fun snapshot(): Snapshot {
    val now = SystemClock.elapsedRealtime()
    return Snapshot(
      retryableFailuresInWindow = failuresAtMs.count { now - it <= windowMs },
      consecutiveRetryableFailures = consecutiveRetryableFailures,
      tripped = failuresAtMs.count { now - it <= windowMs } >= maxInWindow ||
        consecutiveRetryableFailures >= maxConsecutive,
    )
  }

  data class Snapshot(
    val retryableFailuresInWindow: Int,
    val consecutiveRetryableFailures: Int,
    val tripped: Boolean,
  )
}

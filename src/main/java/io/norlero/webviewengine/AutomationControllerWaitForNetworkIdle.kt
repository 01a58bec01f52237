package io.norlero.webviewengine

import android.os.SystemClock
import kotlinx.coroutines.delay

/**
 * Suspends until the request counts reach every minimum and no relevant request is active for
 * idleMs in a row. There is no timeout.
 */
internal suspend fun AutomationController.waitForNetworkIdle(
    idleMs: Long,
    minRelevantStartedRequests: Int,
    minRelevantSuccessfulRequests: Int,
    minTotalSuccessfulRequests: Int,
    pollMs: Long,
) {
    val debounce = idleMs.coerceAtLeast(0)
    var idleSinceMs: Long? = null

    while (true) {
        val metrics = engine.state.value.metrics
        val hasRequests = metrics.relevantStarted >= minRelevantStartedRequests &&
            metrics.relevantSuccessful >= minRelevantSuccessfulRequests &&
            metrics.totalSuccessful >= minTotalSuccessfulRequests

        val isIdle = metrics.activeRelevant == 0
        val ok = hasRequests && isIdle

        if (ok) {
            val nowMs = SystemClock.elapsedRealtime()
            if (idleSinceMs == null) idleSinceMs = nowMs
            if (nowMs - idleSinceMs >= debounce) return
        } else {
            // Any miss restarts the idle window, so a request starting mid-wait delays the return.
            idleSinceMs = null
        }

        // Polling is floored at 50 ms, so a zero or negative pollMs cannot spin the loop.
        delay(pollMs.coerceAtLeast(50))
    }
}

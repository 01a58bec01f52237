/*
 * Suspends callers until work may run: not manually paused, in the foreground if required, and
 * with a healthy network if required. Current values come from its own pause flag, a foreground
 * tracker and a network monitor, and when a condition fails it waits on their combined flows. A
 * wait caused only by the network is capped by a timeout that ends in OfflineTooLongException,
 * while other blockers wait without limit.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator

import io.norlero.NetworkHealthMonitor
import io.norlero.pinboarddownloader.utils.OfflineTooLongException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

class ExecutionGate(
    private val foregroundTracker: ForegroundTracker,
    private val network: NetworkHealthMonitor,
    private val offlineTimeoutMs: Long = 10 * 60 * 1000L,
) {

    /**
     * Only setManualPaused writes this, and a pause keeps awaitCanRun waiting with no timeout.
     */
    private val _manualPaused = MutableStateFlow(false)

    val manualPaused: StateFlow<Boolean> = _manualPaused
    val networkHealthy: StateFlow<Boolean> = network.canRunNetworkBoundWork
    val isForeground: StateFlow<Boolean> = foregroundTracker.isForeground

    suspend fun awaitCanRun(
        requiresForeground: Boolean,
        requiresNetwork: Boolean = true,
    ) {
        // Loops only after an offline wait recovers, so the state is checked again and any new
        // blocker, such as a manual pause, gets its own wait.
        while (true) {

            val manual = _manualPaused.value
            val foreground = foregroundTracker.isForeground.value
            val networkOk = network.isHealthy.value

            val canRun =
                !manual &&
                        (!requiresForeground || foreground) &&
                        (!requiresNetwork || networkOk)

            if (canRun) return

            // True only when the network is the sole reason work cannot run.
            val isOffline = requiresNetwork && !networkOk && !manual && (!requiresForeground || foreground)

            // A timeout of zero or less sends the offline case to the unbounded wait below.
            if (isOffline && offlineTimeoutMs > 0L) {
                // Wait until work can run or the blocker is no longer the network; give up after the timeout.
                val recovered = try {
                    withTimeout(offlineTimeoutMs) {
                        combine(_manualPaused, foregroundTracker.isForeground, network.isHealthy) { m, f, n ->
                            val c = !m && (!requiresForeground || f) && (!requiresNetwork || n)
                            val o = requiresNetwork && !n && !m && (!requiresForeground || f)
                            c || !o
                        }.first { it }
                    }
                    true
                } catch (e: TimeoutCancellationException) {
                    false
                }

                if (!recovered) {
                    // With the default of 600000 ms, the message reports 600s.
                    throw OfflineTooLongException(
                        "No network connection for too long (${offlineTimeoutMs / 1000}s). Please reconnect and retry."
                    )
                }
            } else {

                // Waits with no time limit and then returns without a recheck, because the
                // predicate matches only when every run condition holds.
                combine(
                    _manualPaused,
                    foregroundTracker.isForeground,
                    network.isHealthy
                ) { m, f, n -> !m && (!requiresForeground || f) && (!requiresNetwork || n) }
                    .first { it }
                return
            }
        }
    }

    fun reportSuspectedNetworkIssue() = network.reportSuspectedNetworkIssue()

    fun setJobActive(active: Boolean) {
        network.setJobActive(active)
    }

    fun setManualPaused(paused: Boolean) {
        _manualPaused.value = paused
    }
}

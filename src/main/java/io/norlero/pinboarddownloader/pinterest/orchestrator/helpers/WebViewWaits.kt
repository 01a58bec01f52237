/*
 * Wraps two WebView automation waits, DOM stability and network idle, in retry loops tied to an
 * ExecutionGate. Each attempt first blocks until the gate reports foreground and network, then
 * runs the controller's wait. A TimeoutCancellationException goes to a shared handler, which stops
 * page loading and then either waits on the gate again without using retry budget, or counts the
 * timeout. Once the count passes the limit, the handler throws RetryableStepException. The counter
 * lives only for one call of a public wait.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.helpers

import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.RetryableStepException
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext

object WebViewWaits {

    /**
     * Returns the new healthy-timeout count, which the caller must store and pass back on the next
     * timeout.
     */
    private suspend fun onTimeoutCommon(
        controller: WebViewEngineController,
        gate: ExecutionGate,
        stepName: String,
        opTag: String,
        healthyTimeoutsSoFar: Int,
        maxRetriesWhenHealthy: Int,
        cause: TimeoutCancellationException
    ): Int {
        // Make sure a timed-out WebView op doesn't keep running in the background.
        runCatching { withContext(Dispatchers.Main.immediate) { controller.core.stopLoading() } }

        // A timeout while in the background is not charged to the budget, because the count is
        // returned unchanged.
        if (!gate.isForeground.value) {
            "$stepName[$opTag]: timed out while backgrounded -> waiting for foreground".sout()
            gate.awaitCanRun(requiresForeground = true, requiresNetwork = true)
            return healthyTimeoutsSoFar
        }

        if (gate.networkHealthy.value) {
            // Only the first healthy timeout of a call reports a suspected network issue. A
            // failure while reporting is swallowed.
            if (healthyTimeoutsSoFar == 0) runCatching { gate.reportSuspectedNetworkIssue() }

            val n = healthyTimeoutsSoFar + 1
            "$stepName[$opTag]: timed out while foreground+network healthy (retry $n/$maxRetriesWhenHealthy)".sout()
            // With maxRetriesWhenHealthy = 1, the first healthy timeout gives n = 1 and the caller
            // retries. The second gives n = 2 > 1 and throws. With 0, the first healthy timeout
            // throws.
            if (n > maxRetriesWhenHealthy) {
                throw RetryableStepException("$stepName[$opTag]: timed out too many times", cause)
            }
            return n
        }

        "$stepName[$opTag]: timed out while network unhealthy -> waiting for network".sout()
        // A timeout while the network is unhealthy also leaves the count unchanged after waiting.
        gate.awaitCanRun(requiresForeground = true, requiresNetwork = true)
        return healthyTimeoutsSoFar
    }

    /**
     * DOM stability wait that only consumes budget while foreground + network healthy.
     * If it times out, it realigns to the gate and retries up to [maxRetriesWhenHealthy].
     */
    suspend fun waitForDomStableResilient(
        controller: WebViewEngineController,
        gate: ExecutionGate,
        stableMs: Long = 500L,
        timeoutMs: Long = 4_000L,
        pollMs: Long = 100L,
        scopeSelector: String = "body",
        stepName: String = "waitForDomStable",
        maxRetriesWhenHealthy: Int = 1
    ) {
        // Declared outside the loop so healthy timeouts add up across retries.
        var healthyTimeoutsSoFar = 0

        while (true) {
            // Checked again before every attempt, so a retry never starts in the background or
            // offline.
            gate.awaitCanRun(requiresForeground = true, requiresNetwork = true)

            try {
                controller.automation.waitForDomStable(
                    scopeSelector = scopeSelector,
                    stableMs = stableMs,
                    timeoutMs = timeoutMs,
                    pollMs = pollMs
                )
                return
            } catch (e: TimeoutCancellationException) {
                healthyTimeoutsSoFar = onTimeoutCommon(
                    controller = controller,
                    gate = gate,
                    stepName = stepName,
                    opTag = "DOM_STABLE",
                    healthyTimeoutsSoFar = healthyTimeoutsSoFar,
                    maxRetriesWhenHealthy = maxRetriesWhenHealthy,
                    cause = e
                )
            }
        }
    }

    /**
     * Network idle wait that only consumes budget while foreground + network healthy.
     */
    suspend fun waitForNetworkIdleResilient(
        controller: WebViewEngineController,
        gate: ExecutionGate,
        idleMs: Long = 1_000L,
        timeoutMs: Long = controller.engine.config.defaultTimeoutMs,
        pollMs: Long = controller.engine.config.defaultPollIntervalMs,
        stepName: String = "waitForNetworkIdle",
        maxRetriesWhenHealthy: Int = 2
    ) {
        // With the default of 2, up to three attempts may time out while healthy before the step
        // fails.
        var healthyTimeoutsSoFar = 0

        while (true) {
            gate.awaitCanRun(requiresForeground = true, requiresNetwork = true)

            try {
                controller.automation.waitForNetworkIdle(
                    idleMs = idleMs,
                    timeoutMs = timeoutMs,
                    pollMs = pollMs
                )
                return
            } catch (e: TimeoutCancellationException) {
                healthyTimeoutsSoFar = onTimeoutCommon(
                    controller = controller,
                    gate = gate,
                    stepName = stepName,
                    opTag = "NET_IDLE",
                    healthyTimeoutsSoFar = healthyTimeoutsSoFar,
                    maxRetriesWhenHealthy = maxRetriesWhenHealthy,
                    cause = e
                )
            }
        }
    }
}

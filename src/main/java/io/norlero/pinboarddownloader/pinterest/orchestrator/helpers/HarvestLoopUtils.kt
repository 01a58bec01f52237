package io.norlero.pinboarddownloader.pinterest.orchestrator.helpers

import io.norlero.webviewengine.WebViewEngineController

/**
 * Small helpers shared by harvester loops.
 * Centralizes the tail “final wait + one last drain” logic.
 */
object HarvestLoopUtils {

    /**
     * Best-effort final wait for network-idle (short) and then run a single last drain
     * without scrolling.
     *
     * @param controller The runtime WebView controller (engine), used for `waitForNetworkIdle()`.
     * @param idleMs What “idle” duration counts as idle (default 1000ms).
     * @param timeoutMs Max time to wait for idle (default 8000ms).
     * @param drain Suspending block that performs one last harvester drain.
     */
    suspend fun finalWaitAndDrainNoScroll(
        controller: WebViewEngineController,
        idleMs: Long = 1000L,
        timeoutMs: Long = 8000L,
        drain: suspend () -> Unit
    ) {
        // A failed or timed-out idle wait is ignored, so the drain below still runs.
        runCatching { controller.automation.waitForNetworkIdle(idleMs, timeoutMs) }
        // Drain exceptions are swallowed too, so this helper never throws from either step.
        runCatching { drain() }
    }
}

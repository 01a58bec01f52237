/*
 * Gives the scraping steps a page load that reloads until the page settles, plus rules for
 * choosing and checking the URL a WebView ended on after navigating. chooseBestFinalUrl takes the
 * first http(s) value of followedFinal and currentUrl, so a null or non-web value is passed over.
 * Only when neither qualifies does it use fallback.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.helpers

import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.RetryableStepException
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController

/**
 * Navigation helpers shared by the steps: load a page until it settles, and pick the final URL.
 */
object NavigationUtils {

    /**
     * Loads [url] and waits for network idle and a stable DOM (gate-aware, see [WebViewWaits]).
     * A page that does not settle is loaded again, at most [retries] more times; then
     * [RetryableStepException] is thrown.
     */
    suspend fun loadAndWaitStableWithRetry(
        controller: WebViewEngineController,
        gate: ExecutionGate,
        url: String,
        retries: Int = 1,
        logTag: String = "NavigationUtils",
    ) {
        var lastError: Throwable? = null
        // retries of 1 means two loads, and a negative retries still gives one load.
        val attempts = (retries + 1).coerceAtLeast(1)
        for (attempt in 1..attempts) {
            // Each attempt first waits until the gate allows running in the foreground.
            gate.awaitCanRun(requiresForeground = true)
            if (attempt > 1) sout("$logTag: page not stable; reloading (attempt $attempt/$attempts)")
            try {
                controller.automation.loadUrl(url)
                WebViewWaits.waitForNetworkIdleResilient(controller, gate, stepName = "$logTag.waitForNetworkIdle(load)")
                WebViewWaits.waitForDomStableResilient(controller, gate, stepName = "$logTag.waitForDomStable(load)")
                return
            } catch (e: RetryableStepException) {
                lastError = e
            }
        }
        // The last attempt's error becomes the cause.
        throw RetryableStepException("$logTag: page did not settle after $attempts load(s); please retry.", lastError)
    }

    /** The settled URL if it is an http(s) URL, else the WebView's current one, else [fallback]. */
    fun chooseBestFinalUrl(followedFinal: String?, currentUrl: String?, fallback: String): String =
        listOf(followedFinal, currentUrl).firstOrNull { it != null && isHttpUrl(it) }?.trim() ?: fallback

    /**
     * True when the WebView still shows the page it showed before navigating: [finalUrl] equals
     * [before] (ignoring query, fragment and trailing slash) while the target was another page.
     */
    fun isClearlyStaleAfterNavigation(before: String?, finalUrl: String, navigationUrl: String): Boolean {
        // Without a usable earlier http URL there is nothing to compare against, so the page is
        // not judged stale.
        if (before.isNullOrBlank() || !isHttpUrl(before)) return false
        val prev = comparable(before)
        // Before ".../a/?x=1", final ".../a" and target ".../b" count as stale; a target of
        // ".../a" is a reload and does not.
        return prev == comparable(finalUrl) && prev != comparable(navigationUrl)
    }

    /**
     * The scheme check ignores case and leading spaces.
     */
    private fun isHttpUrl(value: String): Boolean =
        value.trim().let { it.startsWith("https://", ignoreCase = true) || it.startsWith("http://", ignoreCase = true) }

    /**
     * Case is ignored for the whole URL, path included.
     */
    private fun comparable(url: String): String =
        url.trim().substringBefore('#').substringBefore('?').trimEnd('/').lowercase()
}

package io.norlero.webviewengine

import android.os.SystemClock
import android.util.Log
import android.webkit.CookieManager
import com.google.gson.Gson
import io.norlero.webviewengine.model.Loading
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Automation helpers built on top of [WebViewEngine].
 *
 * Provides convenient primitives for scraping/automation, including:
 *
 * - Lifecycle waits: [waitForPageFinished] (best-effort, see note)
 * - Network-based waits: [waitForNetworkIdle]
 * - DOM stability waits: [waitForDomStable]
 * - Page "settle" helpers: [waitForPageHeightStable], [waitForPageStable], [waitForPageStableByHeight], [waitForPageStable2]
 *
 * Functions that touch the WebView directly switch to [Dispatchers.Main].
 *
 * **Note on waitForPageFinished:** page-finished events can be ambiguous when multiple navigations
 * overlap. Prefer network/DOM/height-based waits when possible.
 */
class AutomationController internal constructor(
    private val engine: WebViewEngine,
) {

    /**
     * Returns the current URL as reported by the underlying [android.webkit.WebView].
     *
     * This reads from the WebView's current state rather than tracking navigations separately.
     */
    suspend fun currentUrl(): String? =
        withContext(Dispatchers.Main) { engine.webView.url }

    /**
     * Loads a new URL.
     *
     * Delegates to [WebViewEngine.loadUrl].
     */
    suspend fun loadUrl(url: String) {
        engine.loadUrl(url)
    }

    /** Reloads the current document. */
    suspend fun reload() =
        withContext(Dispatchers.Main) { engine.webView.reload() }

    /**
     * Navigates back in history.
     *
     * @return true if navigation occurred, false if there was no history to go back to.
     */
    suspend fun goBack(): Boolean = withContext(Dispatchers.Main) {
        // canGoBack is checked first so the result reports whether a navigation was started.
        if (engine.webView.canGoBack()) {
            engine.webView.goBack()
            true
        } else {
            false
        }
    }

    /**
     * Navigates forward in history.
     *
     * @return true if navigation occurred, false if there was no history to go forward to.
     */
    suspend fun goForward(): Boolean = withContext(Dispatchers.Main) {
        // canGoForward is checked first so the result reports whether a navigation was started.
        if (engine.webView.canGoForward()) {
            engine.webView.goForward()
            true
        } else {
            false
        }
    }

    /**
     * Executes a JavaScript snippet and returns the WebView's JSON-encoded result string.
     *
     * Delegates to [WebViewEngine.evaluateJs].
     */
    suspend fun executeJs(script: String): String? = engine.evaluateJs(script)

    /**
     * Returns cookies for [url] from Android's [CookieManager].
     *
     * Format is: "k=v; k2=v2; ..."
     */
    fun getCookies(url: String): String? =
        CookieManager.getInstance().getCookie(url)

    /**
     * Clicks an element matching [cssSelector].
     *
     * Fires the element's native click via `.click()`. This does not dispatch pointer events.
     */
    suspend fun click(cssSelector: String): Boolean {
        // The selector is passed as an escaped JS literal, so quotes in it don't break the script.
        val sel = cssSelector.jsString()
        val js =
            """
            (function(){
              const el = document.querySelector($sel);
              if (!el) return false;
              el.click();
              return true;
            })();
        """.trimIndent()
        // The script returns a boolean, so the result text is "true" or "false". A null result
        // counts as false.
        return (executeJs(js) ?: "false").contains("true")
    }

    /**
     * Scrolls the window to the top-left.
     */
    suspend fun scrollToTop() {
        Log.d("AutomationController", "performing a scroll")
        executeJs("window.scrollTo(0, 0); true;")
    }

    /**
     * Returns page height in pixels.
     *
     * Uses the maximum of the body's and the document element's `scrollHeight` and `offsetHeight`.
     */
    suspend fun pageHeightPx(): Long? {
        val js =
            """
            (function(){
              const b = document.body;
              const e = document.documentElement;
              const h = Math.max(
                b ? b.scrollHeight : 0,
                e ? e.scrollHeight : 0,
                b ? b.offsetHeight : 0,
                e ? e.offsetHeight : 0
              );
              return h;
            })();
        """.trimIndent()
        // The page returns a bare JSON number. Quotes are stripped in case it is quoted, and
        // anything non-numeric gives null.
        return executeJs(js)?.trim()?.removeSurrounding("\"")?.toLongOrNull()
    }

    /**
     * Scrolls to the bottom of the page, optionally multiple steps with pauses between them.
     *
     * Useful for triggering lazy-loading content in infinite-scroll pages.
     */
    suspend fun scrollToBottom(steps: Int = 1, waitBetweenMs: Long = 250L) {
        Log.d("AutomationController", "performing a scroll")
        // Zero or negative steps still scroll once. The delay follows every step, including the
        // last.
        repeat(steps.coerceAtLeast(1)) {
            executeJs("window.scrollTo(0, document.body.scrollHeight); true;")
            delay(waitBetweenMs)
        }
    }

    /**
     * Scrolls the window by approximately one viewport height, multiplied by [pages].
     */
    suspend fun scrollByPage(pages: Int = 1) {
        Log.d("AutomationController", "performing a scroll")
        // When innerHeight reads as 0, 1500 px stands in for one viewport. pages below 1 counts as
        // 1.
        val js =
            """
            (function(){
              const h = window.innerHeight || 1500;
              window.scrollBy(0, h * ${pages.coerceAtLeast(1)});
              return true;
            })();
            """.trimIndent()
        executeJs(js)
    }

    /**
     * Types [text] into an input matching [cssSelector].
     *
     * Sets `el.value` directly, then dispatches `input` and `change` events to notify frameworks.
     *
     * @param clearFirst Whether to clear `el.value` before writing.
     */
    suspend fun type(cssSelector: String, text: String, clearFirst: Boolean = true): Boolean {
        val sel = cssSelector.jsString()
        val value = text.jsString()
        val js =
            """
            (function(){
              const el = document.querySelector($sel);
              if (!el) return false;
              el.focus();
              ${if (clearFirst) "try { el.value = ''; } catch(_) {}" else ""}
              try { el.value = $value; } catch(_) {}
              // fire input/change
              try { el.dispatchEvent(new Event('input', {bubbles:true})); } catch(_) {}
              try { el.dispatchEvent(new Event('change', {bubbles:true})); } catch(_) {}
              return true;
            })();
        """.trimIndent()
        // This returns true whenever the element exists, even if setting value threw, because each
        // step is wrapped in try/catch.
        return (executeJs(js) ?: "false").contains("true")
    }

    /**
     * Returns the current page `document.documentElement.outerHTML` as a best-effort JSON-decoded string.
     */
    suspend fun getPageSource(): String? {
        // A null result means no value came back. Otherwise outerHTML arrives as a JSON string and
        // is decoded.
        val raw = executeJs("(function(){ return document.documentElement.outerHTML; })();") ?: return null
        return decodeEvaluateJavascriptStringOrNull(raw)
    }

    /**
     * Best-effort "page settled" wait that combines network quietness and DOM stability.
     *
     * The call first waits for network idle using about 70% of [timeoutMs] (keeping at least
     * 1 second for each phase when possible), then waits for DOM stability using the remaining budget.
     *
     * For filtering, see [waitForNetworkIdle] docs (especially [minRelevant*] and [minTotal*]).
     *
     * @param domStableMs DOM stability window (milliseconds).
     * @param networkIdleMs Network idle window (milliseconds).
     * @param timeoutMs Total timeout budget.
     * @param scopeSelector DOM root to observe (defaults to `body`).
     * @param fallbackToDocumentElement If true, observe `document.documentElement` when selector is missing.
     */
    suspend fun waitForPageStable(
        networkIdleMs: Long = engine.config.defaultNetworkIdleMs,
        domStableMs: Long = 1500L,
        timeoutMs: Long = engine.config.defaultTimeoutMs,
        minRelevantStartedRequests: Int = 0,
        minRelevantSuccessfulRequests: Int = 0,
        minTotalSuccessfulRequests: Int = 0,
        scopeSelector: String = "body",
        minMutationsAfterEnable: Int = 0,
        fallbackToDocumentElement: Boolean = false,
        pollMs: Long = 100L,
    ) {
        // withTimeout with zero or a negative value fails at once, so the budget is raised to at
        // least 1 ms before splitting.
        val budget = timeoutMs.coerceAtLeast(1L)

        // The split gives the network wait about 70% of the budget, but keeps at least 1000 ms for
        // each phase once the budget is 2000 ms or more. For example, 10000 gives 7000 + 3000,
        // 2000 gives 1000 + 1000, and 1500 gives 1050 + 450. With a budget of 1, both phases get 1
        // ms.
        val networkBudget = if (budget >= 2000L) {
            (budget * 0.7).toLong().coerceIn(1000L, budget - 1000L)
        } else {
            (budget * 0.7).toLong().coerceIn(1L, budget)
        }
        val domBudget = (budget - networkBudget).coerceAtLeast(1L)

        waitForNetworkIdle(
            idleMs = networkIdleMs,
            timeoutMs = networkBudget,
            minRelevantStartedRequests = minRelevantStartedRequests,
            minRelevantSuccessfulRequests = minRelevantSuccessfulRequests,
            minTotalSuccessfulRequests = minTotalSuccessfulRequests,
        )
        waitForDomStable(
            scopeSelector = scopeSelector,
            stableMs = domStableMs,
            timeoutMs = domBudget,
            pollMs = pollMs,
            minMutationsAfterEnable = minMutationsAfterEnable,
            fallbackToDocumentElement = fallbackToDocumentElement,
        )
    }

    /**
     * Best-effort "page settled" wait that combines network quietness and height stability.
     *
     * Similar to [waitForPageStable] but uses [waitForPageHeightStable] instead of DOM mutations
     * (the same budget split applies).
     *
     * For filtering, see [waitForNetworkIdle] docs (especially [minRelevant*] and [minTotal*]).
     *
     * @param heightStableMs Height stability window (milliseconds).
     * @param networkIdleMs Network idle window (milliseconds).
     * @param timeoutMs Total timeout budget.
     */
    suspend fun waitForPageStable2(
        networkIdleMs: Long = engine.config.defaultNetworkIdleMs,
        heightStableMs: Long = 1000L,
        timeoutMs: Long = engine.config.defaultTimeoutMs,
        minRelevantStartedRequests: Int = 0,
        minRelevantSuccessfulRequests: Int = 0,
        minTotalSuccessfulRequests: Int = 0,
        heightPollMs: Long = engine.config.defaultPollIntervalMs,
    ) {
        val budget = timeoutMs.coerceAtLeast(1L)

        // This uses the same 70/30 split as waitForPageStable, with at least 1000 ms per phase
        // once the budget is 2000 ms or more.
        val networkBudget = if (budget >= 2000L) {
            (budget * 0.7).toLong().coerceIn(1000L, budget - 1000L)
        } else {
            (budget * 0.7).toLong().coerceIn(1L, budget)
        }
        val heightBudget = (budget - networkBudget).coerceAtLeast(1L)

        waitForNetworkIdle(
            idleMs = networkIdleMs,
            timeoutMs = networkBudget,
            minRelevantStartedRequests = minRelevantStartedRequests,
            minRelevantSuccessfulRequests = minRelevantSuccessfulRequests,
            minTotalSuccessfulRequests = minTotalSuccessfulRequests,
        )
        waitForPageHeightStable(
            stableMs = heightStableMs,
            timeoutMs = heightBudget,
            pollMs = heightPollMs,
        )
    }

    /**
     * If the state isn't Loading at the call, this waits for a new Loading and then for its end.
     * With no further navigation it runs until the timeout throws.
     */
    @Deprecated(
        message = "Not reliably correlated to a specific navigation. " +
            "Prefer waitForNetworkIdle()/waitForPageStableByHeight() for scraping, " +
            "or observe engine.state/pageEvents directly."
    )
    suspend fun waitForPageFinished(timeoutMs: Long = engine.config.defaultTimeoutMs) {
        withTimeout(timeoutMs) {
            val current = engine.state.value
            // When a load is already running, only its end is awaited.
            if (current is Loading) {
                return@withTimeout engine.state.first { it !is Loading }
            }

            // Otherwise wait for a transition into Loading, then out of it.
            engine.state.first { it is Loading }
            engine.state.first { it !is Loading }
        }
    }

    /**
     * Wait until the page has "settled" by observing layout height for a quiet window.
     *
     * It returns once the last observed height has been stable for at least [stableMs].
     *
     * Implementation notes:
     * - Height changes are treated as "still loading". The helper polls [pageHeightPx] on a fixed
     *   interval and resets the quiet timer whenever the height changes.
     * - [timeoutMs] bounds the wait; errors propagate to the caller.
     *
     * @param stableMs Required quiet window.
     * @param timeoutMs Maximum time to wait.
     * @param pollMs Polling interval for height probes.
     */
    suspend fun waitForPageHeightStable(
        stableMs: Long = 1000L,
        timeoutMs: Long = engine.config.defaultTimeoutMs,
        pollMs: Long = engine.config.defaultPollIntervalMs,
    ) {
        // A timeout throws TimeoutCancellationException. There is no false or null result.
        withTimeout(timeoutMs) {
            // Two null heights compare equal, so a page whose height can't be read still counts as
            // stable once stableMs passes.
            var last = pageHeightPx()
            var lastChangeTs = System.currentTimeMillis()
            while (true) {
                // The poll interval never drops below 50 ms. Stability is checked only after the
                // first poll, so the shortest wait is one interval.
                delay(pollMs.coerceAtLeast(50))
                val now = pageHeightPx()
                if (now != last) {
                    last = now
                    lastChangeTs = System.currentTimeMillis()
                    continue
                }
                // With stableMs 1000 and pollMs 250, about four unchanged polls in a row are
                // needed, and any change restarts the count.
                if (System.currentTimeMillis() - lastChangeTs >= stableMs) break
            }
        }
    }

    /**
     * Waits for the page to look "complete" by waiting for network quiescence plus layout height stability.
     *
     * It splits [timeoutMs] in half between the two waits (at least 1 second each).
     *
     * For filtering, see [waitForNetworkIdle] docs (especially [minRelevant*] and [minTotal*]).
     *
     * @param networkIdleMs Network idle window (milliseconds).
     * @param heightStableMs Layout height stability window (milliseconds).
     * @param timeoutMs Total timeout budget.
     */
    suspend fun waitForPageStableByHeight(
        networkIdleMs: Long = engine.config.defaultNetworkIdleMs,
        heightStableMs: Long = 1000L,
        timeoutMs: Long = engine.config.defaultTimeoutMs,
        minRelevantStartedRequests: Int = 0,
        minRelevantSuccessfulRequests: Int = 0,
        minTotalSuccessfulRequests: Int = 0
    ) {
        // Each phase gets at least 1000 ms, so the total can exceed timeoutMs. For example, 1500
        // gives 1000 for the network and 1000 for height, 2000 ms in all, while 10000 gives 5000 +
        // 5000.
        val networkTimeout = (timeoutMs / 2).coerceAtLeast(1000L)
        waitForNetworkIdle(
            idleMs = networkIdleMs,
            timeoutMs = networkTimeout,
            minRelevantStartedRequests = minRelevantStartedRequests,
            minRelevantSuccessfulRequests = minRelevantSuccessfulRequests,
            minTotalSuccessfulRequests = minTotalSuccessfulRequests,
        )
        // This is also raised to at least 1000 ms, even when the network phase used the whole
        // budget.
        val remaining = (timeoutMs - networkTimeout).coerceAtLeast(1000L)
        // pollMs isn't passed, so the height probe uses the config's default interval.
        waitForPageHeightStable(stableMs = heightStableMs, timeoutMs = remaining)
    }

    /**
     * Waits until a CSS selector is present in the DOM.
     *
     * Polls `document.querySelector(selector) != null`.
     *
     * @param cssSelector CSS selector to test with `document.querySelector`.
     * @param timeoutMs Maximum time to wait.
     * @param pollMs Polling interval.
     * @return true once present.
     */
    suspend fun waitForSelectorPresent(
        cssSelector: String,
        timeoutMs: Long = engine.config.defaultTimeoutMs,
        pollMs: Long = engine.config.defaultPollIntervalMs,
    ): Boolean = withTimeout(timeoutMs) {
        val sel = cssSelector.jsString()
        val js = "document.querySelector($sel) != null;"
        // The loop ends only by returning true or by withTimeout throwing, so a missing selector
        // surfaces as TimeoutCancellationException, not false.
        while (true) {
            val res = executeJs(js) ?: ""
            // Any result containing "true" counts as present, and a null result counts as absent
            // for this round.
            if (res.contains("true")) return@withTimeout true
            delay(pollMs.coerceAtLeast(50))
        }
        @Suppress("UNREACHABLE_CODE") false
    }

    /**
     * Waits until the DOM stops mutating for at least [stableMs] milliseconds.
     *
     * This method installs a small `MutationObserver` helper into the page JS runtime and polls it:
     *
     * ```js
     * window.__WV_ENGINE_DOM_STABLE__ = {
     *   enable(selector, fallbackToDocumentElement): token,
     *   poll(token): JSON of state,
     *   disable(token): bool
     * }
     * ```
     *
     * Stability condition:
     * - A "mutation record" increments mutationCount (subtree changes anywhere under the observed root).
     * - The helper is stable when `nowMs - max(lastMutationTsMs, enableTsMs) >= stableMs` AND
     *   `mutationCount - startMutationCount >= minMutationsAfterEnable`.
     *
     * The enable call snapshots `startMutationCount` and resets `lastMutationTsMs` at enable time,
     * so the helper requires a minimum quiet window that starts when the helper is enabled.
     *
     * Targeting:
     * - Observe `document.querySelector(scopeSelector)` if matched.
     * - If [fallbackToDocumentElement] is true and selector is missing, fall back to
     *   `document.documentElement`.
     * - Otherwise keep polling until the selector appears (up to [timeoutMs]).
     *
     * Failure modes are intentionally strict:
     * - Throws on timeout.
     * - Throws if the token stops matching (e.g., concurrent enable from another caller).
     *
     * @param scopeSelector Root element selector to observe. Default: "body".
     * @param stableMs Required quiet window without mutations (milliseconds).
     * @param timeoutMs Overall timeout budget.
     * @param pollMs Poll interval (milliseconds).
     * @param minMutationsAfterEnable Minimum mutationCount increase before success.
     * @param fallbackToDocumentElement If true and selector is absent, observe the document element.
     */
    suspend fun waitForDomStable(
        scopeSelector: String = "body",
        stableMs: Long = 1000L,
        timeoutMs: Long = engine.config.defaultTimeoutMs,
        pollMs: Long = 100L,
        minMutationsAfterEnable: Int = 0,
        fallbackToDocumentElement: Boolean = false,
    ) {
        // A negative stableMs means any poll can succeed, pollMs is raised to 50 ms, and a
        // negative minimum counts as zero.
        val stableNeeded = stableMs.coerceAtLeast(0L)
        val pollInterval = pollMs.coerceAtLeast(50L)
        val minMut = minMutationsAfterEnable.coerceAtLeast(0)

        // This is declared outside withTimeout so the finally block can still disable the session
        // after a timeout, a cancellation or a thrown mismatch.
        var token: String? = null

        try {
            withTimeout(timeoutMs) {
                // Install helper (idempotent)
                executeJs(domStableInstallerJs)
                val scopeSelectorJs = scopeSelector.jsString()
                val fallbackJs = if (fallbackToDocumentElement) "true" else "false"

                // Enable (or replace) a prior session; concurrent callers will fail fast on the next poll.
                val enabledRaw = executeJs(
                    "window.__WV_ENGINE_DOM_STABLE__ ? window.__WV_ENGINE_DOM_STABLE__.enable($scopeSelectorJs, $fallbackJs) : null;"
                )
                // The helper returns null when it is absent, which decodes to null, so the check
                // below fails with IllegalStateException.
                token = decodeEvaluateJavascriptStringOrNull(enabledRaw ?: "null")
                val activeToken = token
                // A blank token is also rejected, because disable and poll match on the exact
                // token string.
                check(!activeToken.isNullOrBlank()) {
                    "waitForDomStable: failed to enable MutationObserver helper"
                }

                val tokenJs = activeToken.jsString()
                while (true) {
                    val pollRaw = executeJs(
                        "window.__WV_ENGINE_DOM_STABLE__ ? window.__WV_ENGINE_DOM_STABLE__.poll($tokenJs) : null;"
                    )

                    val jsonStr = decodeEvaluateJavascriptStringOrNull(pollRaw ?: "null")
                    val state = jsonStr?.let { parseDomStablePollStateOrNull(it) }

                    // A null or unparseable poll doesn't end the wait. The loop retries until
                    // withTimeout throws.
                    if (state == null) {
                        // evaluateJavascript returned null/undefined or invalid JSON.
                        // Treat as "not enabled / not visible" for this poll round;
                        // if this never clears, the wait eventually times out.
                        delay(pollInterval)
                        continue
                    }

                    // The token stops matching when another caller's enable replaced this session,
                    // or when a disable cleared it, since a null active token never matches.
                    // Either way the wait throws rather than trusting another caller's counters.
                    if (!state.tokenMatches) {
                        throw IllegalStateException(
                            "waitForDomStable: concurrent enable detected (token mismatch). " +
                                    "expected=$activeToken active=${state.activeToken}"
                        )
                    }

                    // The node is missing when the selector hasn't matched yet or the observed
                    // node left the document. Each poll calls ensureAttached, which reattaches
                    // once a match appears.
                    if (!state.attached) {
                        delay(pollInterval)
                        continue
                    }

                    // mutationCount counts MutationRecords, not nodes. One batch that adds many
                    // nodes may count as a single record.
                    val mutations = (state.mutationCount - state.startMutationCount).coerceAtLeast(0L)
                    // Quiet time runs from enable or from the last mutation, not from the moment
                    // the observer attached. Time spent unattached therefore counts toward
                    // stableNeeded.
                    val lastTs = maxOf(state.lastMutationTsMs, state.enableTsMs)
                    // Both timestamps are wall-clock epoch milliseconds, Date.now() in the page
                    // and currentTimeMillis here, so the subtraction is meaningful on the same
                    // device.
                    val quietMs = System.currentTimeMillis() - lastTs

                    if (mutations >= minMut && quietMs >= stableNeeded) {
                        break
                    }
                    delay(pollInterval)
                }
            }
        } finally {
            val activeToken = token
            if (!activeToken.isNullOrBlank()) {
                // NonCancellable lets the disable script run even when the wait was cancelled or
                // timed out. runCatching discards any failure here, so the original exception
                // still reaches the caller.
                withContext(NonCancellable) {
                    runCatching {
                        executeJs(
                            "window.__WV_ENGINE_DOM_STABLE__ ? window.__WV_ENGINE_DOM_STABLE__.disable(${activeToken.jsString()}) : false;"
                        )
                    }
                }
            }
        }
    }

    /**
     * Waits until the page network has been idle for [idleMs].
     *
     * @param idleMs How long the network must stay idle before returning.
     * @param timeoutMs Overall timeout for the wait.
     * @param minRelevantStartedRequests Minimum number of started relevant requests.
     * @param minRelevantSuccessfulRequests Minimum number of successful relevant requests.
     * @param minTotalSuccessfulRequests Minimum number of successful requests in total.
     * @param pollMs Poll interval.
     */
    suspend fun waitForNetworkIdle(
        idleMs: Long = engine.config.defaultNetworkIdleMs,
        timeoutMs: Long = engine.config.defaultTimeoutMs,
        minRelevantStartedRequests: Int = 0,
        minRelevantSuccessfulRequests: Int = 0,
        minTotalSuccessfulRequests: Int = 0,
        pollMs: Long = engine.config.defaultPollIntervalMs,
    ) {
        withTimeout(timeoutMs) {
            waitForNetworkIdleLoop(
                idleMs,
                minRelevantStartedRequests,
                minRelevantSuccessfulRequests,
                minTotalSuccessfulRequests,
                pollMs
            )
        }
    }

    /**
     * Suspends until the request counts reach every minimum and no relevant request is active for
     * idleMs in a row. There is no timeout here; waitForNetworkIdle bounds it.
     */
    private suspend fun waitForNetworkIdleLoop(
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

    /**
     * Property names must match the keys that poll() emits. Every parameter has a default, so Gson
     * has a no-arg constructor to use, and a missing key keeps its default here.
     */
    private data class DomStablePollState(
        val tokenMatches: Boolean = false,
        val activeToken: String? = null,
        val attached: Boolean = false,
        val observedKind: String? = null,
        val selector: String? = null,
        val fallbackToDocumentElement: Boolean = false,
        val enableTsMs: Long = 0L,
        val lastMutationTsMs: Long = 0L,
        val mutationCount: Long = 0L,
        val startMutationCount: Long = 0L,
    )

    /**
     * One Gson instance serves both decoding the JS result and parsing the poll state.
     */
    private val gson = Gson()

    /**
     * evaluateJavascript results arrive JSON-encoded, and the literal "null" stands for both null
     * and undefined. If Gson can't read the value as a JSON string, the raw text comes back with
     * only its surrounding quotes removed.
     */
    private fun decodeEvaluateJavascriptStringOrNull(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed == "null") return null
        return runCatching { gson.fromJson(trimmed, String::class.java) }
            .getOrNull() ?: trimmed.removeSurrounding("\"")
    }

    /**
     * This builds a double-quoted JS string literal for embedding in scripts. Backslash, double
     * quote, CR, LF and tab are escaped, and every other character passes through unchanged. For
     * example, a"b becomes "a\"b".
     */
    private fun String.jsString(): String {
        val escaped = buildString(this@jsString.length + 16) {
            for (ch in this@jsString) {
                when (ch) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> append(ch)
                }
            }
        }
        return "\"$escaped\""
    }

    /**
     * Empty input, a literal null or malformed JSON all give null, which the caller treats as a
     * round to retry.
     */
    private fun parseDomStablePollStateOrNull(jsonStr: String): DomStablePollState? {
        val trimmed = jsonStr.trim()
        if (trimmed.isEmpty() || trimmed == "null") return null
        return runCatching { gson.fromJson(trimmed, DomStablePollState::class.java) }.getOrNull()
    }

    // language=JavaScript
    private val domStableInstallerJs: String =
        """
        ;(() => {
          try {
            if (window.__WV_ENGINE_DOM_STABLE__) return;

            const S = {};
            S.enabledToken = null;
            S.selector = "body";
            S.fallbackToDocumentElement = false;
            S.enableTsMs = 0;
            S.lastMutationTsMs = 0;
            S.mutationCount = 0;
            S.startMutationCount = 0;
            S.observedKind = "none"; // selector|fallback|none

            S._observer = null;
            S._attachedNode = null;

            function nowMs() { return Date.now(); }

            function rid() {
              try { return crypto.randomUUID(); }
              catch (_) { return String(nowMs()) + ":" + Math.random().toString(16).slice(2); }
            }

            function safeLower(s) {
              try { return String(s || "").trim().toLowerCase(); } catch (_) { return ""; }
            }

            function findTarget(selector, fallback) {
              let node = null;
              let kind = "none";

              const sel = String(selector || "body");
              const isBody = safeLower(sel) === "body";

              try {
                if (isBody) {
                  node = document.body || null;
                  kind = node ? "selector" : "none";
                } else {
                  node = document.querySelector(sel);
                  kind = node ? "selector" : "none";
                }
              } catch (_) {
                node = null;
                kind = "none";
              }

              if (!node && fallback) {
                try { node = document.documentElement || null; } catch (_) { node = null; }
                if (node) kind = "fallback";
              }

              return { node, kind };
            }

            function disconnectObserver() {
              try { if (S._observer) S._observer.disconnect(); } catch (_) {}
              S._observer = null;
              S._attachedNode = null;
              S.observedKind = "none";
            }

            function attachObserver() {
              const res = findTarget(S.selector, !!S.fallbackToDocumentElement);
              S._attachedNode = res.node;
              S.observedKind = res.kind || "none";

              if (!S._attachedNode) return false;

              try { if (S._observer) S._observer.disconnect(); } catch (_) {}
              try {
                S._observer = new MutationObserver((recs) => {
                  try {
                    const n = (recs && recs.length) ? recs.length : 0;
                    if (n > 0) {
                      S.lastMutationTsMs = nowMs();
                      S.mutationCount = (S.mutationCount || 0) + n;
                    }
                  } catch (_) {}
                });
                S._observer.observe(S._attachedNode, { childList: true, subtree: true });
                return true;
              } catch (_) {
                disconnectObserver();
                return false;
              }
            }

            function ensureAttached() {
              try {
                if (!S.enabledToken) return;
                if (S._attachedNode && S._attachedNode.isConnected) return;
                attachObserver();
              } catch (_) {}
            }

            S.enable = function(selector, fallbackToDocumentElement) {
              // If already enabled, replace the current session; older callers will fail fast on token mismatch.
              disconnectObserver();

              const token = rid();
              S.enabledToken = token;
              S.selector = String(selector || "body");
              S.fallbackToDocumentElement = !!fallbackToDocumentElement;

              const ts = nowMs();
              S.enableTsMs = ts;
              // Enforce a quiet window after enabling (prevents immediate success).
              S.lastMutationTsMs = ts;
              S.startMutationCount = (S.mutationCount || 0);

              attachObserver();
              return token;
            };

            S.poll = function(token) {
              ensureAttached();
              const active = S.enabledToken;
              const tok = String(token || "");
              const tokenMatches = (active != null && tok === String(active));
              const attached = !!(S._attachedNode && S._attachedNode.isConnected);

              return JSON.stringify({
                tokenMatches: tokenMatches,
                activeToken: active ? String(active) : null,
                attached: attached,
                observedKind: S.observedKind || "none",
                selector: String(S.selector || "body"),
                fallbackToDocumentElement: !!S.fallbackToDocumentElement,
                enableTsMs: Number(S.enableTsMs || 0),
                lastMutationTsMs: Number(S.lastMutationTsMs || 0),
                mutationCount: Number(S.mutationCount || 0),
                startMutationCount: Number(S.startMutationCount || 0),
              });
            };

            S.disable = function(token) {
              const active = S.enabledToken;
              const tok = String(token || "");
              if (active == null || tok !== String(active)) return false;
              disconnectObserver();
              S.enabledToken = null;
              return true;
            };

            window.__WV_ENGINE_DOM_STABLE__ = S;
          } catch (_) {}
        })();
        """.trimIndent()
}

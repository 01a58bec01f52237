package io.norlero.webviewengine

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.gson.Gson
import io.norlero.webviewengine.internal.BoundedSnapshotJournal
import io.norlero.webviewengine.internal.WebViewEngineBridge
import io.norlero.webviewengine.internal.WebViewEngineScripts
import io.norlero.webviewengine.internal.WebViewRequestJournal
import io.norlero.webviewengine.model.Error
import io.norlero.webviewengine.model.Idle
import io.norlero.webviewengine.model.Initializing
import io.norlero.webviewengine.model.InterceptJournalEntry
import io.norlero.webviewengine.model.JournalEntry
import io.norlero.webviewengine.model.JournalReadResult
import io.norlero.webviewengine.model.Loading
import io.norlero.webviewengine.model.UrlHistoryEntry
import io.norlero.webviewengine.model.WebConsoleEvent
import io.norlero.webviewengine.model.WebConsoleLevel
import io.norlero.webviewengine.model.WebMetrics
import io.norlero.webviewengine.model.WebState
import io.norlero.webviewengine.model.WebViewMessage
import io.norlero.webviewengine.model.WebViewNetworkRequestFinished
import io.norlero.webviewengine.model.WebViewNetworkRequestStarted
import java.io.ByteArrayInputStream
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * One WebView with the request interceptor injected at each page start. Page and request events
 * keep [state]; the bridge feeds the request journal, shouldInterceptRequest the intercept journal,
 * navigations the URL history. WebView calls are made on the main thread.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
class WebViewEngine(context: Context, val config: WebViewEngineConfig) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()

    // A random name, so pages can't guess the bridge; scripts reach it as window.__WV_ENGINE_BRIDGE.
    internal val bridgeName: String = "__wv_" + UUID.randomUUID().toString().replace("-", "")

    private val _state = MutableStateFlow<WebState>(Initializing())
    val state: StateFlow<WebState> = _state.asStateFlow()

    private val _messages = MutableSharedFlow<WebViewMessage>(extraBufferCapacity = 64)
    val messages: SharedFlow<WebViewMessage> = _messages.asSharedFlow()

    private val journal = WebViewRequestJournal(config.journalMaxEntries, config.journalCompressionEnabled)
    private val interceptJournal = BoundedSnapshotJournal<InterceptJournalEntry>(config.interceptJournalMaxEntries)
    private val urlHistory = BoundedSnapshotJournal<UrlHistoryEntry>(config.urlHistoryMaxEntries)

    private val interceptorScript =
        WebViewEngineScripts.buildInterceptorScript(config, bridgeName, URL_CHANGE_CHANNEL)
    private val pageStartedScripts = ConcurrentHashMap<String, String>()

    private var idleInclude = config.idleIncludePatterns.map(::Regex)
    private var idleExclude = config.idleExcludePatterns.map(::Regex)
    private val droppedHeaderNames = config.droppedRequestHeaderNamePatterns.map(::Regex)
    private val imagePatterns = config.imageBlockPatterns.map(::Regex)
    private val videoPatterns = config.videoBlockPatterns.map(::Regex)
    private val blocklist =
        if (config.addTrackersRecommendationsToBlocklist) DefaultBlockPatterns.trackers.map(::Regex) else emptyList()
    private val continuedPaths = config.degradeContinuedPathsTS.map(::Regex)
    private val nonContinuedExclude = config.degradeRecentNonContinuedTimestampsExclude.map(::Regex)

    @Volatile private var requestCaptureEnabled = true
    @Volatile private var blockImages = false
    @Volatile private var blockVideos = false
    @Volatile private var consoleLogEnabled = false

    // Request ids of the current session, each with whether it counts towards network idle.
    private val sessionRequests = HashMap<String, Boolean>()
    private var sessionId = 0L
    private var seq = 0L

    @Volatile private var pageHost: String? = null
    @Volatile private var pageStartedAtMs = 0L
    private var loadedHost: String? = null
    private var lastHistoryUrl: String? = null
    private val degradeTimestamps = ArrayDeque<Long>()

    private val loadTimeoutRetry = Runnable {
        if (_state.value is Loading) {
            debugLog("load timed out after ${config.defaultTimeoutMs} ms, reloading")
            webView.reload()
        }
    }

    private var backgroundSinceMs: Long? = null
    private val foregroundObserver = object : DefaultLifecycleObserver {
        override fun onStop(owner: LifecycleOwner) {
            backgroundSinceMs = SystemClock.elapsedRealtime()
        }

        override fun onStart(owner: LifecycleOwner) {
            val since = backgroundSinceMs ?: return
            backgroundSinceMs = null
            val afterMs = (config.autoReloadPageOnForegroundAfterSeconds ?: return) * 1000L
            if (SystemClock.elapsedRealtime() - since >= afterMs && webView.url != null) {
                debugLog("back in the foreground after ${afterMs / 1000} s, reloading")
                webView.reload()
            }
        }
    }

    val webView: WebView = WebView(context)

    init {
        webView.settings.apply {
            javaScriptEnabled = config.javaScriptEnabled
            domStorageEnabled = config.domStorageEnabled
            config.userAgent?.let { userAgentString = it }
            config.mixedContentMode?.let { mixedContentMode = it }
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, config.acceptThirdPartyCookies)
        if (config.enableWebContentsDebugging) WebView.setWebContentsDebuggingEnabled(true)
        webView.addJavascriptInterface(
            WebViewEngineBridge(
                gson = gson,
                logFailures = config.logBridgeFailures,
                dispatchToMain = { block -> mainHandler.post(block) },
                onRequestStarted = ::handleRequestStarted,
                onRequestFinished = ::handleRequestFinished,
                onMessage = ::handleBridgeMessage,
            ),
            bridgeName,
        )
        webView.webViewClient = EngineWebViewClient()
        webView.webChromeClient = EngineWebChromeClient()
        if (config.autoReloadPageOnForegroundAfterSeconds != null) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(foregroundObserver)
        }
    }

    suspend fun loadUrl(url: String) = withContext(Dispatchers.Main.immediate) { load(url) }

    fun loadUrlNow(url: String) = onMain { load(url) }

    fun stopLoading() = onMain { webView.stopLoading() }

    private fun load(url: String) {
        loadedHost = Uri.parse(url).host
        webView.loadUrl(url)
    }

    suspend fun evaluateJs(script: String): String? = withContext(Dispatchers.Main.immediate) {
        suspendCancellableCoroutine { continuation ->
            // A null result is passed on as is; inactive continuations are not resumed.
            webView.evaluateJavascript(script) { value -> if (continuation.isActive) continuation.resume(value) }
        }
    }

    /**
     * Resets the request counts of [state]'s metrics; requests of the old session no longer count.
     */
    fun internalStartNewSession(reason: String?) = onMain {
        sessionId++
        sessionRequests.clear()
        _state.value = _state.value.withMetrics(WebMetrics())
        debugLog("new session $sessionId: $reason")
    }

    /**
     * Returns whether any cookie was removed.
     */
    suspend fun clearCookiesAwait(): Boolean = withContext(Dispatchers.Main.immediate) {
        val cookieManager = CookieManager.getInstance()
        val removed = suspendCancellableCoroutine<Boolean?> { continuation ->
            cookieManager.removeAllCookies { value ->
                // Flush errors are dropped so the waiting coroutine is still resumed.
                runCatching { cookieManager.flush() }
                if (continuation.isActive) continuation.resume(value)
            }
        }
        removed == true
    }

    fun attachTo(host: ViewGroup) = onMain {
        (webView.parent as? ViewGroup)?.removeView(webView)
        host.addView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun detachFromParent() = onMain { (webView.parent as? ViewGroup)?.removeView(webView) }

    /**
     * Also switches the interceptor in the current page; later pages get it at their start.
     */
    fun setRequestCaptureEnabled(enabled: Boolean) = onMain {
        requestCaptureEnabled = enabled
        webView.evaluateJavascript("window.__WV_ENGINE_CAPTURE_ENABLED__ = $enabled;", null)
    }

    fun setMediaBlocking(blockImages: Boolean, blockVideos: Boolean) {
        this.blockImages = blockImages
        this.blockVideos = blockVideos
    }

    fun setConsoleLogEnabled(enabled: Boolean) {
        consoleLogEnabled = enabled
    }

    fun setIdlePatterns(idleIncludePatterns: List<String>, idleExcludePatterns: List<String>) = onMain {
        idleInclude = idleIncludePatterns.map(::Regex)
        idleExclude = idleExcludePatterns.map(::Regex)
    }

    /**
     * Runs [source] at every page start after the interceptor; a second call with the same
     * [scriptId] replaces the script. Callable from any thread without waiting for the main one.
     */
    fun registerOnPageStartedScript(scriptId: String, source: String) {
        pageStartedScripts[scriptId] = source
    }

    fun destroy() = onMain {
        mainHandler.removeCallbacksAndMessages(null)
        ProcessLifecycleOwner.get().lifecycle.removeObserver(foregroundObserver)
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.removeJavascriptInterface(bridgeName)
        webView.destroy()
    }

    fun journalSize(): Int = journal.size()
    fun journalSnapshot(): List<JournalEntry> = journal.snapshot()
    fun journalGet(id: String): JournalEntry? = journal.get(id)
    fun journalRemove(id: String): Boolean = journal.remove(id)
    fun journalClear() = journal.clear()
    fun journalOldestSeq(): Long? = journal.oldestSeq()
    fun journalNewestSeq(): Long? = journal.newestSeq()
    fun journalReadSince(cursor: Long, dequeue: Boolean): JournalReadResult = journal.readSince(cursor, dequeue)
    fun journalClearAllBeforeId(id: String): Int = journal.clearAllBeforeId(id)
    fun journalClearAllBeforeSeq(seqExclusive: Long): Int = journal.clearAllBeforeSeq(seqExclusive)
    fun interceptJournalSize(): Int = interceptJournal.size()
    fun interceptJournalSnapshot(): List<InterceptJournalEntry> = interceptJournal.snapshot()
    fun urlHistorySize(): Int = urlHistory.size()
    fun urlHistorySnapshot(): List<UrlHistoryEntry> = urlHistory.snapshot()

    private fun handleRequestStarted(request: WebViewNetworkRequestStarted) {
        val relevant = (idleInclude.isEmpty() || idleInclude.any { it.containsMatchIn(request.url) }) &&
            idleExclude.none { it.containsMatchIn(request.url) }
        sessionRequests[request.id] = relevant
        if (relevant) {
            updateMetrics { it.copy(activeRelevant = it.activeRelevant + 1, relevantStarted = it.relevantStarted + 1) }
        }
        if (!config.journalEnabled) return
        val headers = request.headers.filterNot { (name, _) -> droppedHeaderNames.any { it.containsMatchIn(name) } }
        // The page's own fetch/XHR calls don't list the cookies the WebView sends with them.
        val cookie = if (config.addCookiesIfMissing && headers.none { it.first.equals("Cookie", ignoreCase = true) }) {
            CookieManager.getInstance().getCookie(request.url)
        } else {
            null
        }
        val entry = request.copy(headers = if (cookie.isNullOrBlank()) headers else headers + ("Cookie" to cookie))
        journal.onStarted(entry, ++seq, sessionId)
    }

    private fun handleRequestFinished(request: WebViewNetworkRequestFinished) {
        if (config.journalEnabled) journal.onFinished(request)
        val relevant = sessionRequests.remove(request.id) ?: return
        val ok = if (request.success) 1 else 0
        updateMetrics {
            it.copy(
                activeRelevant = if (relevant) it.activeRelevant - 1 else it.activeRelevant,
                relevantSuccessful = if (relevant) it.relevantSuccessful + ok else it.relevantSuccessful,
                totalSuccessful = it.totalSuccessful + ok,
            )
        }
    }

    private fun handleBridgeMessage(message: WebViewMessage) {
        if (message.channel == URL_CHANGE_CHANNEL) recordUrl(message.payload)
        _messages.tryEmit(message)
    }

    private fun updateMetrics(change: (WebMetrics) -> WebMetrics) {
        _state.value = _state.value.let { it.withMetrics(change(it.metrics)) }
    }

    private fun WebState.withMetrics(metrics: WebMetrics): WebState = when (this) {
        is Loading -> copy(metrics = metrics)
        is Idle -> copy(metrics = metrics)
        is Error -> copy(metrics = metrics)
        else -> Initializing(metrics, url)
    }

    private fun recordUrl(url: String?) {
        if (url.isNullOrBlank() || url == lastHistoryUrl) return
        // Without external subdomains, only the host of the last loadUrl is kept.
        if (!config.allowExternalSubdomainsInHistory && Uri.parse(url).host != loadedHost) return
        lastHistoryUrl = url
        urlHistory.add(UrlHistoryEntry(System.currentTimeMillis(), url))
    }

    private fun blocks(uri: Uri, url: String): Boolean =
        (blockImages && imagePatterns.any { it.containsMatchIn(url) }) ||
            (blockVideos && videoPatterns.any { it.containsMatchIn(url) }) ||
            (config.enableBlocklist && blocklist.any { it.containsMatchIn(url) }) ||
            degrades(uri, url)

    /**
     * Other requests (but the excluded paths) leave their times, at most degradeMaxTrackedRequests
     * within degradeDebounceWindowMillis. A continued path is degraded once degradeSettleMillis
     * have passed since the page started, while degradeMinTrackedRequests times are tracked and
     * the newest is at most degradeBlockWindowSize ms old, i.e. while the page is busy loading.
     */
    private fun degrades(uri: Uri, url: String): Boolean {
        if (continuedPaths.isEmpty()) return false
        val now = SystemClock.elapsedRealtime()
        synchronized(degradeTimestamps) {
            while (degradeTimestamps.isNotEmpty() && now - degradeTimestamps.first() > config.degradeDebounceWindowMillis) {
                degradeTimestamps.removeFirst()
            }
            if (continuedPaths.none { it.containsMatchIn(url) }) {
                if (nonContinuedExclude.none { it.containsMatchIn(url) }) {
                    degradeTimestamps.addLast(now)
                    if (degradeTimestamps.size > config.degradeMaxTrackedRequests) degradeTimestamps.removeFirst()
                }
                return false
            }
            if (config.degradeOnlyLocalResources && uri.host != pageHost) return false
            return now - pageStartedAtMs >= config.degradeSettleMillis &&
                degradeTimestamps.size >= config.degradeMinTrackedRequests &&
                now - degradeTimestamps.last() <= config.degradeBlockWindowSize
        }
    }

    private inner class EngineWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            debugLog("page started: $url")
            if (config.autoResetJsCaptureSessionOnNavigation) internalStartNewSession("navigation")
            pageHost = url?.let { Uri.parse(it).host }
            pageStartedAtMs = SystemClock.elapsedRealtime()
            _state.value = Loading(url, _state.value.metrics)
            recordUrl(url)
            view.evaluateJavascript("window.__WV_ENGINE_CAPTURE_ENABLED__ = $requestCaptureEnabled;", null)
            view.evaluateJavascript(interceptorScript, null)
            pageStartedScripts.values.forEach { view.evaluateJavascript(it, null) }
            if (config.enableRetriesIfLoadTimeout) {
                mainHandler.removeCallbacks(loadTimeoutRetry)
                mainHandler.postDelayed(loadTimeoutRetry, config.defaultTimeoutMs)
            }
        }

        override fun onPageFinished(view: WebView, url: String?) {
            debugLog("page finished: $url")
            mainHandler.removeCallbacks(loadTimeoutRetry)
            // An error of this page stays the state until the next page starts.
            val current = _state.value
            if (current !is Error) _state.value = Idle(url, current.metrics)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (!request.isForMainFrame) return
            _state.value = Error(request.url.toString(), error.errorCode, error.description?.toString(), _state.value.metrics)
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            if (!request.isForMainFrame) return
            _state.value = Error(request.url.toString(), errorResponse.statusCode, errorResponse.reasonPhrase, _state.value.metrics)
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()
            if (requestCaptureEnabled) {
                val headers = request.requestHeaders.orEmpty().toList()
                    .filterNot { (name, _) -> droppedHeaderNames.any { it.containsMatchIn(name) } }
                interceptJournal.add(InterceptJournalEntry(System.currentTimeMillis(), url, request.method, headers))
            }
            if (!blocks(request.url, url)) return null
            debugLog("blocked: $url")
            return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
        }
    }

    private inner class EngineWebChromeClient : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            if (!consoleLogEnabled) return false
            val event = WebConsoleEvent(
                message = consoleMessage.message(),
                sourceId = consoleMessage.sourceId(),
                lineNumber = consoleMessage.lineNumber(),
                level = WebConsoleLevel.valueOf(consoleMessage.messageLevel().name),
            )
            Log.i(TAG, "console ${event.level}: ${event.message} (${event.sourceId}:${event.lineNumber})")
            return true
        }
    }

    private fun debugLog(message: String) {
        if (config.enableDebugLogging) Log.d(TAG, message)
    }

    /**
     * Runs [block] on the main thread and waits for it; on the main thread it runs at once.
     */
    private fun <T> onMain(block: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val latch = CountDownLatch(1)
        var result: Result<T>? = null
        mainHandler.post {
            result = runCatching(block)
            latch.countDown()
        }
        latch.await()
        return result!!.getOrThrow()
    }

    private companion object {
        private const val TAG = "WebViewEngine"
        // The interceptor posts the page's URL on this channel after history changes.
        private const val URL_CHANGE_CHANNEL = "__wv_url_change__"
    }
}

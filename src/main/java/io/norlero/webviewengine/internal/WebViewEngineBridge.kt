/*
 * Receives network-request events and messages from JavaScript running in a WebView, converts them
 * into model objects and passes each to a callback supplied by the caller, through dispatchToMain.
 * onRequestStarted and onRequestFinished parse their JSON with Gson into private mirror classes,
 * trim and normalise the type and method, then build the public events. postMessage wraps its two
 * strings without parsing. Any exception thrown while parsing, building or dispatching is caught,
 * logged only when logFailures is set, and never passed back to the JavaScript caller.
 */
package io.norlero.webviewengine.internal

import android.util.Log
import android.webkit.JavascriptInterface
import com.google.gson.Gson
import io.norlero.webviewengine.model.WebRequestType
import io.norlero.webviewengine.model.WebViewMessage
import io.norlero.webviewengine.model.WebViewNetworkRequestFinished
import io.norlero.webviewengine.model.WebViewNetworkRequestStarted
import java.util.Locale

/**
 * 供 injected JS 回调的桥接类。
 *
 * @param gson JSON 解析
 * @param logFailures 桥接解析/方法执行失败时是否记录日志
 * @param dispatchToMain 将回调切到主线程
 * @param onRequestStarted 收到开始事件后的回调
 * @param onRequestFinished 收到结束事件后的回调
 * @param onMessage 收到 JS -> Java 消息
 */
internal class WebViewEngineBridge(
    private val gson: Gson,
    private val logFailures: Boolean,
    private val dispatchToMain: (() -> Unit) -> Unit,
    private val onRequestStarted: (WebViewNetworkRequestStarted) -> Unit,
    private val onRequestFinished: (WebViewNetworkRequestFinished) -> Unit,
    private val onMessage: (WebViewMessage) -> Unit,
) {

    /**
     * Gson target for the start payload, where headers arrive as [name, value] arrays. Gson can
     * leave a missing field null despite the non-null type, so a payload without method fails at
     * trim and ends up in the failure log.
     */
    private data class JsStarted(
        val id: String,
        val tsMs: Long,
        val type: String,
        val url: String,
        val method: String,
        val headers: List<List<String>>? = null,
        val body: String? = null,
        val bodyDropped: Boolean? = null,
    )

    private data class JsFinished(
        val id: String,
        val tsMs: Long,
        val type: String,
        val url: String,
        val method: String,
        val statusCode: Int? = null,
        val ok: Boolean? = null,
        val errorType: String? = null,
    )

    @JavascriptInterface
    fun onRequestStarted(json: String) {
        runCatching {
            val js = gson.fromJson(json, JsStarted::class.java)
            // bodyDropped treats a missing value the same as false.
            val evt = WebViewNetworkRequestStarted(
                id = js.id,
                tsMs = js.tsMs,
                type = typeFromString(js.type),
                url = js.url,
                method = js.method.trim().uppercase(Locale.ROOT),
                headers = parseHeaderPairs(js.headers),
                body = js.body,
                bodyDropped = js.bodyDropped == true,
            )
            // The event is fully built before dispatch, so malformed input never reaches the
            // callback.
            dispatchToMain {
                onRequestStarted(evt)
            }
        }.onFailure { t ->
            if (logFailures) {
                Log.w(TAG, "Bridge onRequestStarted failed: ${t.javaClass.simpleName}: ${t.message}; json=${json.take(512)}", t)
            }
        }
    }

    @JavascriptInterface
    fun onRequestFinished(json: String) {
        runCatching {
            val js = gson.fromJson(json, JsFinished::class.java)
            val status = js.statusCode
            // Success depends only on the status code: 302 gives true, 404 gives false, and a
            // missing status (null) gives false.
            val ok = status in 200..399
            val evt = WebViewNetworkRequestFinished(
                id = js.id,
                tsMs = js.tsMs,
                type = typeFromString(js.type),
                url = js.url,
                method = js.method.trim().uppercase(Locale.ROOT),
                statusCode = status,
                success = ok,
                errorType = js.errorType,
            )
            dispatchToMain {
                onRequestFinished(evt)
            }
        }.onFailure { t ->
            if (logFailures) {
                Log.w(TAG, "Bridge onRequestFinished failed: ${t.javaClass.simpleName}: ${t.message}; json=${json.take(512)}", t)
            }
        }
    }

    /**
     * Channel and payload are forwarded unchanged, and the failure log truncates only the payload.
     */
    @JavascriptInterface
    fun postMessage(channel: String, payload: String) {
        runCatching {
            val msg = WebViewMessage(channel = channel, payload = payload)
            dispatchToMain {
                onMessage(msg)
            }
        }.onFailure { t ->
            if (logFailures) {
                Log.w(TAG, "Bridge postMessage failed: ${t.javaClass.simpleName}: ${t.message}; channel=$channel payload=${payload.take(512)}", t)
            }
        }
    }

    /**
     * Keeps order and duplicate names. Entries with fewer than two elements are skipped and extra
     * elements are ignored, so [["a","1"],["b"]] becomes [("a","1")].
     */
    private fun parseHeaderPairs(raw: List<List<String>>?): List<Pair<String, String>> {
        if (raw.isNullOrEmpty()) return emptyList()
        val out = ArrayList<Pair<String, String>>()
        raw.forEach { pair ->
            if (pair.size >= 2) out.add(Pair(pair[0], pair[1]))
        }
        return out
    }

    /**
     * Matching ignores case and surrounding spaces, so " xhr " becomes XHR, and any unrecognised
     * value such as "beacon" falls back to FETCH.
     */
    private fun typeFromString(s: String): WebRequestType {
        // JS 端约定：'FETCH' | 'XHR'
        return when (s.trim().uppercase(Locale.ROOT)) {
            "FETCH" -> WebRequestType.FETCH
            "XHR" -> WebRequestType.XHR
            else -> WebRequestType.FETCH
        }
    }

    companion object {
        private const val TAG: String = "WVEngineBridge"
    }
}

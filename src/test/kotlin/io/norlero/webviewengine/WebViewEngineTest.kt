/*
 * Exercises the engine that Koin provides under Robolectric by calling its WebViewClient and
 * JavaScript bridge directly instead of loading pages. Page start and finish must update state and
 * URL history, bridge request events must reach the journal and metrics, and media blocking must
 * answer image requests with an empty body. Clearing cookies must empty CookieManager. Koin is
 * stopped after each test so that the next test's application can start it again.
 */
package io.norlero.webviewengine

import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.norlero.webviewengine.internal.WebViewEngineBridge
import io.norlero.webviewengine.model.Idle
import io.norlero.webviewengine.model.Loading
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.koin.core.context.GlobalContext
import org.koin.java.KoinJavaComponent

@RunWith(AndroidJUnit4::class)
class WebViewEngineTest {
    // The engine as KoinModules' appModule configures it (MyApplication starts Koin).
    private val controller: WebViewEngineController = KoinJavaComponent.get(WebViewEngineController::class.java)
    private val engine = controller.engine
    /**
     * The shadow exposes the WebViewClient the engine installed, so its callbacks can be invoked
     * by hand.
     */
    private val client = shadowOf(engine.webView).webViewClient

    @After fun stopKoin() = GlobalContext.stopKoin()

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun pageStartAndFinishReachWebState() {
        val url = "https://www.pinterest.com/search/boards/?q=nature"
        client.onPageStarted(engine.webView, url, null)
        assertEquals(Loading(url), engine.state.value)
        client.onPageFinished(engine.webView, url)
        assertEquals(Idle(url), engine.state.value)
        assertEquals(listOf(url), controller.urlHistory.snapshot().map { it.url })
    }

    @Test
    fun bridgeRequestEventsReachJournalAndMetrics() {
        val bridge = shadowOf(engine.webView).getJavascriptInterface(engine.bridgeName) as WebViewEngineBridge
        // Fields shared by both events; the common id r1 pairs the finish with its start.
        val common = """"id":"r1","type":"FETCH","url":"https://www.pinterest.com/resource/BoardFeedResource/get/","method":"get""""
        bridge.onRequestStarted("""{$common,"tsMs":1,"headers":[["X-Pinterest-AppState","active"]]}""")
        bridge.onRequestFinished("""{$common,"tsMs":2,"statusCode":200}""")
        // Drains the main looper so that any work the bridge posted there has run before anything
        // is read.
        shadowOf(Looper.getMainLooper()).idle()

        val read = controller.journal.readSince(0L, false)
        val entry = read.entries.single()
        // The method "get" is expected back in upper case, and a 200 status counts as success.
        assertEquals(listOf("GET", 200, true), listOf(entry.method, entry.statusCode, entry.success))
        assertEquals(listOf("X-Pinterest-AppState" to "active"), entry.headers)
        assertEquals(1, engine.state.value.metrics.totalSuccessful)
        assertEquals(0, engine.state.value.metrics.activeRelevant)
        // Clearing everything before newCursor + 1 removes the one entry read, and the call is
        // expected to report 1 removed.
        assertEquals(1, controller.journal.clearAllBeforeSeq(read.newCursor + 1))
        assertEquals(0, controller.journal.size())
    }

    @Test
    fun mediaBlockingEmptiesImagesButNotPages() {
        controller.core.setMediaBlocking(blockImages = true, blockVideos = true)
        val image = client.shouldInterceptRequest(engine.webView, request("https://i.pinimg.com/236x/0a/1b/2c.jpg"))!!
        // read() returning -1 means the intercepted image response has an empty body.
        assertEquals(-1, image.data.read())
        // Returning null from shouldInterceptRequest lets the WebView load the page normally.
        assertNull(client.shouldInterceptRequest(engine.webView, request("https://www.pinterest.com/pin/123/")))
        assertEquals(2, controller.interceptJournal.size())
    }

    @Test
    fun clearCookiesEmptiesCookieManager() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://www.pinterest.com", "_auth=1")
        assertTrue(runBlocking { controller.core.clearCookies() })
        assertNull(cookies.getCookie("https://www.pinterest.com"))
    }
}

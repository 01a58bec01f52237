/*
 * Tracks whether the user is signed in to Pinterest, using the presence of the "__Secure-s_a"
 * cookie as the test. At construction, status is set from the persisted cookie store. signIn holds
 * a mutex and runs the interactive flow on the main thread. That flow reconfigures the WebView
 * engine, loads the login page and polls the WebView cookie jar every 500 ms until the cookie
 * appears, then persists all cookies. cancelSignIn cancels that running flow, while signOut wipes
 * the stored cookies, the engine cookies, web storage and the cache.
 */
package io.norlero.pinboarddownloader.auth

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage
import io.norlero.pinboarddownloader.R
import io.norlero.pinboarddownloader.isWebViewOnTop
import io.norlero.pinboarddownloader.ui_production.controller.HomeController
import io.norlero.pinboarddownloader.utils.HttpIdentity
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PinterestAuthManagerImpl(
    private val context: Context,
    private val cookieStore: AuthCookieStore,
    private val controller: WebViewEngineController,
    private val httpIdentity: HttpIdentity,
    private val appScope: CoroutineScope
) : PinterestAuthManager {

    /**
     * Stays UNKNOWN until the init coroutine has read the store, so early collectors can briefly
     * see UNKNOWN before SIGNED_IN or SIGNED_OUT.
     */
    private val _status = MutableStateFlow(AuthStatus.UNKNOWN)
    override val status: StateFlow<AuthStatus> = _status.asStateFlow()

    private val signInMutex = Mutex()
    /**
     * Points at the running flow so cancelSignIn can cancel it; it is null whenever no flow is in
     * progress.
     */
    private var activeSignInJob: Deferred<SignInResult>? = null

    private val mobileUserAgent =
        "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.0.0 Mobile Safari/537.36"

    init {
        // Initialize status from stored cookies
        appScope.launch {
            val cookies = cookieStore.getCookies()
            // Only the key's presence is checked; its value and expiry are not examined.
            _status.value = if (cookies.containsKey("__Secure-s_a")) {
                AuthStatus.SIGNED_IN
            } else {
                AuthStatus.SIGNED_OUT
            }
        }
    }

    /**
     * Parses Pinterest native WebView cookie jar
     */
    private fun getPinterestCookiesFromWebView(): Map<String, String> {
        val webCookieManager = CookieManager.getInstance()
        // getCookie yields null when the jar holds nothing for the URL, which becomes an empty map
        // and therefore reads as not signed in.
        val rawCookieString = webCookieManager.getCookie("https://pinterest.com") ?: return emptyMap()

        return rawCookieString.split(";")
            .map { it.trim() }
            .filter { it.contains("=") }
            .associate { entry ->
                val segments = entry.split("=", limit = 2)
                // limit = 2 keeps any further '=' inside the value, so "a=b=c" becomes "a" to
                // "b=c"; if a name repeats, associate keeps the last pair.
                segments[0] to segments[1]
            }
    }

    /**
     * The primary login suspending loop orchestrated over the WebView Engine UI context.
     */
    private suspend fun runSignInFlow(): SignInResult {
        return try {
            // Double-check if already signed in during the transition
            val initialCookies = getPinterestCookiesFromWebView()
            // This shortcut returns before any WebView setup, yet the finally block still runs and
            // applies the standard user agent, capture and blocking settings.
            if (initialCookies.containsKey("__Secure-s_a")) {
                saveSessionCookies(initialCookies)
                _status.value = AuthStatus.SIGNED_IN
                return SignInResult.Success
            }

            sout("PinterestAuthManager: Starting interactive sign-in flow")

            // Prepare WebView engine overlay configurations
            controller.engine.webView.settings.userAgentString = mobileUserAgent
            controller.core.setRequestCaptureEnabled(false)
            controller.core.setMediaBlocking(false, false)
            isWebViewOnTop.value = true
            controller.core.startNewSession("auth_sign_in")
            controller.automation.loadUrl("https://www.pinterest.com/login/")

            // Ensures the forced reload happens at most once per flow, even if the transform URL
            // shows up again later.
            var handledTransformReload = false
            var loginStuckTime: Long? = null

            while (coroutineContext.isActive) {
                // Polling CookieManager to detect authentication cookie
                val currentCookies = getPinterestCookiesFromWebView()
                if (currentCookies.containsKey("__Secure-s_a")) {
                    sout("PinterestAuthManager: Successfully detected __Secure-s_a cookie!")
                    saveSessionCookies(currentCookies)
                    _status.value = AuthStatus.SIGNED_IN
                    return SignInResult.Success
                }

                // Check for Google Sign-in transform dead-end scenario
                if (!handledTransformReload) {
                    val currentUrl = controller.engine.webView.url ?: ""
                    if (currentUrl.contains("accounts.google.com/gsi/transform")) {
                        HomeController.signInMessageResId.value = R.string.auth_signing_in_please_wait
                        // The first poll that sees the transform URL only records the time. At the
                        // 500 ms polling rate, the reload fires on the first poll at least 3000 ms
                        // later, about six polls on.
                        if (loginStuckTime == null) {
                            sout("PinterestAuthManager: Google transform URL detected. Waiting 3s before forcing reload...")
                            loginStuckTime = System.currentTimeMillis()
                        } else {
                            val elapsed = System.currentTimeMillis() - loginStuckTime
                            if (elapsed >= 3000L) {
                                sout("PinterestAuthManager: Google Sign-in stuck at transform, forcing reload to Pinterest login")
                                controller.automation.loadUrl("https://www.pinterest.com/")
                                handledTransformReload = true
                            }
                        }
                    } else {
                        // Leaving the transform URL resets the timer, so the 3 s must pass without
                        // interruption.
                        loginStuckTime = null
                    }
                }

                delay(500) // Check cookie every 500ms
            }
            
            // Reached only when the loop condition finds the coroutine inactive without an
            // exception having been thrown.
            SignInResult.Cancelled
        } catch (e: Exception) {
            // Cancellation is rethrown rather than wrapped in Failure, so it reaches signIn, which
            // maps it to Cancelled.
            if (e is CancellationException) throw e
            sout("PinterestAuthManager: Sign-in failed: ${e.message}")
            SignInResult.Failure(e)
        } finally {
            // Runs on success, failure and cancellation alike, including the early-return path.
            isWebViewOnTop.value = false
            // Restore standard configuration and media blocking immediately upon finish/close
            controller.engine.webView.settings.userAgentString = httpIdentity.userAgent
            controller.core.setRequestCaptureEnabled(true)
            controller.core.setMediaBlocking(true, true)
        }
    }

    private suspend fun saveSessionCookies(allCookies: Map<String, String>) {
        cookieStore.saveCookies(allCookies)
    }

    override suspend fun cancelSignIn() {
        withContext(Dispatchers.Main) {
            // Cancelling the deferred makes job.await() in signIn throw CancellationException,
            // which signIn returns as SignInResult.Cancelled.
            activeSignInJob?.cancel()
            activeSignInJob = null
        }
    }

    override suspend fun signIn(): SignInResult = coroutineScope {
        signInMutex.withLock {
            // A second caller blocked on the mutex gets Success here if the first caller's flow
            // has already signed in.
            if (_status.value == AuthStatus.SIGNED_IN) return@withLock SignInResult.Success

            // WebView objects must be used on the Android UI thread, so the flow runs on
            // Dispatchers.Main.
            val job = async(Dispatchers.Main) { runSignInFlow() }
            activeSignInJob = job

            try {
                job.await()
            } catch (e: CancellationException) {
                SignInResult.Cancelled
            } finally {
                // Cleared on every outcome so a later cancelSignIn cannot act on a finished job.
                activeSignInJob = null
            }
        }
    }

    override suspend fun signOut() {
        withContext(Dispatchers.Main) {
            // Clears both the app's persisted cookie copy and the engine's own cookies, so neither
            // init nor the initial check in runSignInFlow finds the session cookie afterwards.
            cookieStore.clear()
            controller.core.clearCookies()
            WebStorage.getInstance().deleteAllData()
            controller.engine.webView.clearCache(true)
            _status.value = AuthStatus.SIGNED_OUT
        }
    }
}

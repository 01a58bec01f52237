package io.norlero.webviewengine

import android.webkit.CookieManager
import android.webkit.ValueCallback

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

internal class WebViewEngineClearCookiesAwait(
    private val scope: CoroutineScope,
    private val continuation: CancellableContinuation<in Boolean?>,
    private val cookieManager: CookieManager
) : ValueCallback<Boolean> {

    // Flushes the cookie store (ignoring failures), then resumes the waiting coroutine with the result.
    override fun onReceiveValue(value: Boolean?) {
        // Flush errors are dropped so the waiting coroutine is still resumed.
        runCatching { cookieManager.flush() }
        // A second resume would throw, so inactive continuations are skipped.
        if (continuation.isActive) {
            continuation.resume(value)
        }
    }
}

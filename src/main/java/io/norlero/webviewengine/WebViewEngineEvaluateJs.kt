package io.norlero.webviewengine

import android.webkit.ValueCallback

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class WebViewEngineEvaluateJs(
    private val continuation: CancellableContinuation<in String?>
) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        // A null result is passed on as is; inactive continuations are not resumed.
        if (continuation.isActive) {
            continuation.resume(value)
        }
    }
}

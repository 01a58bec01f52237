package io.norlero.webviewengine

import android.view.ViewGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Public facade over the engine. It owns the scope and cancels it only in destroy().
 */
class CoreController internal constructor(
    private val engine: WebViewEngine,
    private val scope: CoroutineScope,
) {
    /**
     * A null reason is passed through as is. Omitting it sends "manual".
     */
    fun startNewSession(reason: String? = "manual") {
        engine.internalStartNewSession(reason)
    }

    suspend fun clearCookies(): Boolean {
        return engine.clearCookiesAwait()
    }

    fun attachTo(host: ViewGroup) {
        engine.attachTo(host)
    }

    fun detachFromParent() {
        engine.detachFromParent()
    }

    fun setRequestCaptureEnabled(enabled: Boolean) {
        engine.setRequestCaptureEnabled(enabled)
    }

    fun setMediaBlocking(blockImages: Boolean, blockVideos: Boolean) {
        engine.setMediaBlocking(blockImages, blockVideos)
    }

    fun setConsoleLogEnabled(enabled: Boolean) {
        engine.setConsoleLogEnabled(enabled)
    }

    /**
     * Updates the include and exclude patterns used to decide which network requests
     * count towards network idle.
     *
     * By default, this also starts a new session.
     */
    fun setIdlePatterns(
        idleIncludePatterns: List<String>,
        idleExcludePatterns: List<String>,
        startNewSession: Boolean = true,
    ) {
        engine.setIdlePatterns(
            idleIncludePatterns = idleIncludePatterns,
            idleExcludePatterns = idleExcludePatterns,
        )
        // Patterns are set before the new session starts, so that session counts requests with
        // them.
        if (startNewSession) engine.internalStartNewSession("idle_patterns_changed")
    }

    fun loadUrlNow(url: String) {
        engine.loadUrlNow(url)
    }

    fun stopLoading() {
        engine.stopLoading()
    }

    /**
     * Cancels the scope first, then destroys the engine. Each step runs even if the other throws,
     * and neither failure escapes.
     */
    fun destroy() {
        // Make CoreController.destroy() robust even if cancellation throws.
        runCatching { scope.cancel() }
        // Failures during engine cleanup are ignored as well.
        runCatching { engine.destroy() }
    }
}

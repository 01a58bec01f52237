/*
 * Captures debugging snapshots of the WebView engine and writes them to a "poc_debug" folder under
 * the app's private files directory: either the page HTML or a PNG of the visible viewport. Each
 * function launches a coroutine in the caller's scope and returns at once. Nothing is captured if
 * the foreground tracker says the app is in the background. The bitmap is drawn on the main
 * thread, and files are written on the IO dispatcher. Results and failures are reported only
 * through sout logging, and no exception reaches the caller.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import io.norlero.pinboarddownloader.pinterest.orchestrator.ForegroundTracker
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DebugCaptureUtils {

    /**
     * Saves current page HTML into app file dir for debugging.
     */
    fun savePageSource(
        appContext: Context,
        scope: CoroutineScope,
        controller: WebViewEngineController,
        foregroundTracker: ForegroundTracker
    ) {
        scope.launch {
            // The foreground state is read once, at launch, so going to the background later does
            // not stop a capture that has already started.
            if (!foregroundTracker.isForeground.value) {
                sout("savePageSource: app not in foreground; skipped")
                return@launch
            }
            // Any exception from getPageSource becomes null, so a failed fetch and a blank page
            // log the same message.
            val html = runCatching {
                controller.automation.getPageSource()
            }.getOrNull()

            if (html.isNullOrBlank()) {
                sout("savePageSource: no html captured")
                return@launch
            }

            val file = withContext(Dispatchers.IO) {
                val outputDir = File(appContext.filesDir, "poc_debug")
                outputDir.mkdirs()
                // The stamp has one-second resolution, so two saves in the same second get the
                // same name and the later write replaces the earlier file.
                val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                    .format(Date())
                val outFile = File(outputDir, "source_$stamp.html")
                outFile.writeText(html, Charsets.UTF_8)
                outFile
            }
            sout("savePageSource: saved -> ${file.absolutePath}")
        }
    }

    /**
     * Saves WebView viewport snapshot into app file dir for debugging.
     */
    fun saveScreenshot(
        appContext: Context,
        scope: CoroutineScope,
        controller: WebViewEngineController,
        foregroundTracker: ForegroundTracker
    ) {
        scope.launch {
            if (!foregroundTracker.isForeground.value) {
                sout("saveScreenshot: app not in foreground; skipped")
                return@launch
            }
            val webView = controller.engine.webView
            // The view's size and drawing are read on the main thread. The immediate dispatcher
            // does not re-dispatch if the caller is already on it.
            val bitmap = withContext(Dispatchers.Main.immediate) {
                val width = webView.width
                val height = webView.height
                // A view that has not been laid out reports 0 x 0, and a bitmap cannot be created
                // with a zero size.
                if (width <= 0 || height <= 0) {
                    sout("saveScreenshot: WebView size is ${width} x ${height}; skipped")
                    return@withContext null
                }
                runCatching {
                    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bmp)
                    webView.draw(canvas)
                    bmp
                }.getOrNull()
            } ?: run {
                // This line is also reached after the size skip above, so that case logs both
                // messages.
                sout("saveScreenshot: bitmap capture failed")
                return@launch
            }

            val file = withContext(Dispatchers.IO) {
                val outputDir = File(appContext.filesDir, "poc_debug")
                outputDir.mkdirs()
                val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                val outFile = File(outputDir, "screenshot_$stamp.png")
                // The use block closes the stream even if compress throws. The boolean that
                // compress returns is not checked.
                outFile.outputStream().use { stream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                }
                outFile
            }
            sout("saveScreenshot: saved -> ${file.absolutePath}")
        }
    }

}

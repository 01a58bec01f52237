/*
 * Downloads one pin. It waits on the execution gate, works out the pin id, tries the API JSON with
 * the web view's cookies, and falls back to a lone server-rendered pin. The chosen pin goes to a
 * PinEmitter, and the method returns how many pins were emitted.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.PinEmitter
import io.norlero.pinboarddownloader.pinterest.utils.ReplayHttp
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import io.norlero.webviewengine.WebViewEngineController

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Single pin download workflow.
 */
class DownloadPinThisStep(
    private val controller: WebViewEngineController,
    private val gate: ExecutionGate,
    private val replayHttp: ReplayHttp,
) {
    /**
     * Throws IllegalStateException when neither the API nor the server-rendered findings yield a
     * pin; otherwise returns 0 or 1.
     */
    suspend fun runTyped(
        pinId: String,
        pinFinalUrl: String?,
        ssrFindings: HtmlSSRFindings?,
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIdsExternal: MutableSet<String>? = null,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
    ): Int {
        // This step waits only for the gate, not for the foreground condition.
        gate.awaitCanRun(requiresForeground = false)
        val resolvedId = pinId.ifBlank {
            pinFinalUrl
                ?.toHttpUrlOrNull()
                ?.pathSegments
                ?.filter { it.isNotBlank() }
                ?.getOrNull(1)
                ?: "unknown"
        }

        // A failed cookie lookup is swallowed, so the API request goes out with null cookies
        // instead of aborting.
        val cookies = runCatching { controller.automation.getCookies(BASE_PINTEREST_URL) }.getOrNull()
        // Any exception while fetching or parsing becomes null and sends control to the
        // server-rendered fallback.
        val apiPin = runCatching {
            val json = Tools.fetchPinInfoJson(resolvedId, cookies, replayHttp.client)
            if (json != null) {
                Tools.getFeedInfo(json)?.let { info ->
                    Tools.parseResponse(
                        response = json,
                        feedPath = info.feedPath,
                        feedType = info.feedType,
                    ).filterIsInstance<Pin>().firstOrNull()
                }
            } else {
                null
            }
        }.getOrNull()

        // The server-rendered pins are used only when there is exactly one; with zero or several
        // and no API pin, the step throws.
        val seed = apiPin ?: ssrFindings?.pins?.takeIf { it.size == 1 }?.first()
            ?: throw IllegalStateException("Pin info not available (private/throttled?)")
        // The caller's set shares duplicate tracking across steps; without it, a fresh empty set
        // is used.
        val seen = seenPinIdsExternal ?: mutableSetOf()
        val pinEmitter = PinEmitter(options, outputRelativePath, emitDownload, seen)
        return if (pinEmitter.emitPin(seed)) 1 else 0
    }

    /**
     * Cookies are read for this base address.
     */
    companion object {
        private const val BASE_PINTEREST_URL = "https://www.pinterest.com/"
    }
}

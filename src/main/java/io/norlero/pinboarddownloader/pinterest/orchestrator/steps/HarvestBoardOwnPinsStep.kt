package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.FUNCTIONAL_TYPE
import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.PinterestFeedType
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.StashedOkHttpRequest
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.ExpectedSkipException
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.FirstPinFeedHarvester
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.NavigationUtils
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.PinEmitter
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.ReplayHelper
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.PinsHarvestProgress
import io.norlero.pinboarddownloader.pinterest.utils.ReplayHttp
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController

/**
 * Harvests the pins of the board itself (not of its sections): replays the own-pins requests
 * stashed during sections discovery, then loads the board page again and walks its first pin feed
 * from the SSR seeds on, through [FirstPinFeedHarvester].
 */
class HarvestBoardOwnPinsStep(
    private val controller: WebViewEngineController,
    private val gate: ExecutionGate,
    private val replayHelper: ReplayHelper,
    private val replayHttp: ReplayHttp,
) {
    suspend fun runTyped(
        boardUrl: String,
        boardInfo: Board?,
        ssrFindings: HtmlSSRFindings?,
        stashedOwnPins: List<StashedOkHttpRequest>,
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIdsExternal: MutableSet<String>? = null,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
        onProgress: (PinsHarvestProgress) -> Unit,
    ) {
        gate.awaitCanRun(requiresForeground = true)
        val name = boardInfo?.name ?: boardInfo?.id ?: boardUrl
        sout("HarvestBoardOwnPinsStep: start board='$name' stashed=${stashedOwnPins.size}")

        // The stash and the harvester share one seen set, so a pin found by both is emitted once.
        val seen = seenPinIdsExternal ?: mutableSetOf()
        val emitter = PinEmitter(options, outputRelativePath, emitDownload, seen)
        var fromStash = 0
        for (stashed in stashedOwnPins) {
            gate.awaitCanRun(requiresForeground = true)
            val parsed = replayHelper.replayAndParse(stashed.request) ?: continue
            if (parsed.feedInfo.feedType != PinterestFeedType.PIN) continue
            for (pin in parsed.entities.filterIsInstance<Pin>()) {
                if (emitter.emitPin(pin)) fromStash++
            }
        }
        if (stashedOwnPins.isNotEmpty()) onProgress(PinsHarvestProgress(fromStash))

        // A fresh load makes the board's own feed the first pin feed the harvester sees.
        NavigationUtils.loadAndWaitStableWithRetry(controller, gate, boardUrl, 1, logTag = "HarvestBoardOwnPinsStep")
        val finalUrl = controller.automation.currentUrl() ?: boardUrl
        Tools.detectRedirectReason(finalUrl)?.let { reason ->
            throw ExpectedSkipException(reason, "Board redirected ($reason). Private/throttled?")
        }

        val seeds = Tools.gatherSeeds(FUNCTIONAL_TYPE.BOARD_OWN_PINS, ssrFindings).filterIsInstance<Pin>()
        FirstPinFeedHarvester(controller, gate, replayHelper).run(
            seedPins = seeds,
            options = options,
            outputRelativePath = outputRelativePath,
            seenPinIdsExternal = seen,
            logTag = "BOARD_OWN_PINS",
            emitDownload = emitDownload,
            onProgress = { p -> onProgress(PinsHarvestProgress(fromStash + p.pinsDiscovered)) },
        )
    }
}

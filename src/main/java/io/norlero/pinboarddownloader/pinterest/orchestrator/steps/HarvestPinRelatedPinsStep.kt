/*
 * Harvests the pins related to a pin page. Once the gate allows foreground work, it picks seed
 * pins from the server-rendered findings. It then hands them to a new FirstPinFeedHarvester, which
 * emits downloads through the caller's callback and reports progress back as a pin count.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import io.norlero.pinboarddownloader.data_models.FUNCTIONAL_TYPE
import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.FirstPinFeedHarvester
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.ReplayHelper
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.PinsHarvestProgress
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import io.norlero.webviewengine.WebViewEngineController

/**
 * Related pins workflow built on the shared first-pin feed harvester.
 */
class HarvestPinRelatedPinsStep(
    private val controller: WebViewEngineController,
    private val gate: ExecutionGate,
    private val replayHelper: ReplayHelper,
) {
    /**
     * Returns nothing: downloads leave only through emitDownload, and seenPinIdsExternal is passed
     * unchanged to the harvester.
     */
    suspend fun runTyped(
        ssrFindings: HtmlSSRFindings?,
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIdsExternal: MutableSet<String>? = null,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
        onProgress: (PinsHarvestProgress) -> Unit,
    ) {
        // Unlike the single-pin step, this waits until the gate allows work that requires the
        // foreground.
        gate.awaitCanRun(requiresForeground = true)

        // Seeds are kept only when more than one Pin survives the filter; one pin or none becomes
        // an empty list, so a single gathered pin is never used as a seed.
        val seedPins =
            Tools.gatherSeeds(FUNCTIONAL_TYPE.PIN_RELATED_PINS, ssrFindings)
                .filterIsInstance<Pin>()
                .takeIf { it.size > 1 }
                ?: emptyList()

        // A new harvester is built on every call and shares this step's controller, gate and
        // replay helper.
        val harvester = FirstPinFeedHarvester(
            controller = controller,
            gate = gate,
            replayHelper = replayHelper,
        )
        // Caller progress receives only pinsDiscovered. Any other fields of the harvester's
        // progress are dropped. The logTag label matches the functional type used for
        // gathering seeds.
        harvester.run(
            seedPins = seedPins,
            options = options,
            outputRelativePath = outputRelativePath,
            seenPinIdsExternal = seenPinIdsExternal,
            logTag = "PIN_RELATED_PINS",
            emitDownload = emitDownload,
            onProgress = { progress ->
                onProgress(PinsHarvestProgress(pinsDiscovered = progress.pinsDiscovered))
            },
        )
    }
}

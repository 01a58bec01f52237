/*
 * Harvests pins for a pin search, starting from pins found in the server-rendered page. It waits
 * on the execution gate, takes the search seeds from the findings and passes them to
 * FirstPinFeedHarvester, which does the feed harvesting. Downloads flow back through emitDownload,
 * and each harvester progress report is reduced to a PinsHarvestProgress holding only the
 * discovered-pin count. The optional external seen-ID set is passed to the harvester unchanged.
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
 * SEARCH_PINS harvesting:
 * - Seed pins are taken from the SSR findings.
 *
 * Implementation detail:
 * ----------------------
 * This step delegates feed-wave mechanics to [FirstPinFeedHarvester] (run/named="SEARCH_PINS"), while keeping
 * orchestrator-level boundaries (gate, typed workflow entry).
 */
class HarvestSearchPinsStep(
  private val controller: WebViewEngineController,
  private val gate: ExecutionGate,
  private val replayHelper: ReplayHelper,
) {
  /**
   * Suspends until the gate allows a foreground run, then suspends again for the whole harvester
   * run.
   */
  suspend fun runTyped(
    ssrFindings: HtmlSSRFindings,
    options: PinterestDownloadOptions,
    outputRelativePath: String,
    seenPinIdsExternal: MutableSet<String>? = null,
    emitDownload: suspend (Pin, DownloadRequest) -> Unit,
    onProgress: (PinsHarvestProgress) -> Unit,
  ) {
    // Waits for the gate before reading seeds or touching the web view.
    gate.awaitCanRun(requiresForeground = true)

    // Keeps only the Pin entries among the gathered seeds. An empty result is still passed on to
    // the harvester.
    val seedPins: List<Pin> =
      Tools.gatherSeeds(FUNCTIONAL_TYPE.SEARCH_PINS, ssrFindings).filterIsInstance<Pin>()

    // Builds a new harvester on each call from the step's shared controller, gate and replay
    // helper. The "SEARCH_PINS" tag labels its log output.
    FirstPinFeedHarvester(controller, gate, replayHelper).run(
      seedPins = seedPins,
      options = options,
      outputRelativePath = outputRelativePath,
      seenPinIdsExternal = seenPinIdsExternal,
      logTag = "SEARCH_PINS",
      emitDownload = emitDownload,
      onProgress = { p -> onProgress(PinsHarvestProgress(pinsDiscovered = p.pinsDiscovered)) },
    )
  }
}

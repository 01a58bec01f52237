/*
 * Implements Scraper by building a new step object for every call and returning whatever that
 * step's runTyped produces. The three constructor references are the only state, and every step
 * receives the same controller and gate. Most steps get a fresh ReplayHelper wrapped around the
 * shared replayHttp. DownloadPinThisStep gets replayHttp itself, and HarvestBoardOwnPinsStep gets
 * both. Progress callbacks, stop checks and emitDownload are handed straight through, so the step
 * decides when they are called.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.impl

import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.data_models.User
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.StashedOkHttpRequest
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.ReplayHelper
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.Scraper
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardSectionsDiscoveryProgress
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardSectionsDiscoveryResult
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardsDiscoveryProgress
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardsDiscoveryResult
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.PinsHarvestProgress
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.SectionPinsHarvestProgress
import io.norlero.pinboarddownloader.pinterest.orchestrator.steps.DiscoverBoardSectionsStep
import io.norlero.pinboarddownloader.pinterest.orchestrator.steps.DiscoverSearchBoardsStep
import io.norlero.pinboarddownloader.pinterest.orchestrator.steps.DiscoverUserBoardsStep
import io.norlero.pinboarddownloader.pinterest.orchestrator.steps.DownloadPinThisStep
import io.norlero.pinboarddownloader.pinterest.orchestrator.steps.HarvestBoardOwnPinsStep
import io.norlero.pinboarddownloader.pinterest.orchestrator.steps.HarvestPinRelatedPinsStep
import io.norlero.pinboarddownloader.pinterest.orchestrator.steps.HarvestPinVisualPinsStep
import io.norlero.pinboarddownloader.pinterest.orchestrator.steps.HarvestSearchPinsStep
import io.norlero.pinboarddownloader.pinterest.orchestrator.steps.HarvestSectionPinsStep
import io.norlero.pinboarddownloader.pinterest.orchestrator.steps.HarvestUserCreatedPinsStep
import io.norlero.pinboarddownloader.pinterest.utils.ReplayHttp
import io.norlero.webviewengine.WebViewEngineController

/**
 * Default [Scraper]: each capability is a thin handle that runs its step over the
 * WebView's replay transport ([ReplayHttp]).
 */
class WebViewReplayScraper(
	private val controller: WebViewEngineController,
	private val gate: ExecutionGate,
	private val replayHttp: ReplayHttp,
) : Scraper {

	/**
	 * Builds a new ReplayHelper on each call, so no helper instance is shared between step runs.
	 * All of them still wrap the same replayHttp.
	 */
	private fun helper(): ReplayHelper = ReplayHelper(replayHttp)

	/**
	 * The returned stashedOwnPins list has the same type as the stashedOwnPins parameter of
	 * harvestBoardOwnPins. That lets the requests captured here be passed into that harvest.
	 */
	override suspend fun discoverBoardSections(
		boardInfo: Board?,
		ssrFindings: HtmlSSRFindings?,
		onProgress: (BoardSectionsDiscoveryProgress) -> Unit,
		shouldStop: () -> Boolean,
	): BoardSectionsDiscoveryResult =
		DiscoverBoardSectionsStep(controller, gate, helper())
			.runTyped(boardInfo, ssrFindings, onProgress, shouldStop)

	/**
	 * targetCount and shouldStop are forwarded untouched, and the step applies them.
	 * BoardsDiscoveryResult is shared with discoverUserBoards, so callers can treat both board
	 * sources the same way.
	 */
	override suspend fun discoverSearchBoards(
		ssrFindings: HtmlSSRFindings?,
		targetCount: Int,
		onProgress: (BoardsDiscoveryProgress) -> Unit,
		shouldStop: () -> Boolean,
	): BoardsDiscoveryResult =
		DiscoverSearchBoardsStep(controller, gate, helper())
			.runTyped(ssrFindings, targetCount, onProgress, shouldStop)

	/**
	 * boardInfo, user and ssrFindings may be null here, and the nulls are forwarded as they are.
	 * The step must cope with a missing user or missing findings.
	 */
	override suspend fun discoverUserBoards(
		user: User?,
		ssrFindings: HtmlSSRFindings?,
		onProgress: (BoardsDiscoveryProgress) -> Unit,
		shouldStop: () -> Boolean,
	): BoardsDiscoveryResult =
		DiscoverUserBoardsStep(controller, gate, helper())
			.runTyped(user, ssrFindings, onProgress, shouldStop)

	/**
	 * This is the only method that gives its step replayHttp directly instead of a ReplayHelper.
	 * The return type is inferred from runTyped through the expression body.
	 */
	override suspend fun downloadPinThis(
		pinId: String,
		seedPin: Pin?,
		pinFinalUrl: String,
		ssrFindings: HtmlSSRFindings?,
		options: PinterestDownloadOptions,
		outputRelativePath: String,
		seenPinIds: MutableSet<String>?,
		emitDownload: suspend (Pin, DownloadRequest) -> Unit,
	) =
		DownloadPinThisStep(controller, gate, replayHttp)
			.runTyped(pinId, pinFinalUrl, ssrFindings, options, outputRelativePath, seenPinIds, emitDownload)

	/**
	 * This step receives both a helper and the raw replayHttp. Arguments are forwarded in declared
	 * order, so stashedOwnPins reaches the step as it came from sections discovery.
	 */
	override suspend fun harvestBoardOwnPins(
		boardUrl: String,
		boardInfo: Board?,
		ssrFindings: HtmlSSRFindings?,
		stashedOwnPins: List<StashedOkHttpRequest>,
		options: PinterestDownloadOptions,
		outputRelativePath: String,
		seenPinIds: MutableSet<String>?,
		emitDownload: suspend (Pin, DownloadRequest) -> Unit,
		onProgress: (PinsHarvestProgress) -> Unit,
	) =
		HarvestBoardOwnPinsStep(controller, gate, helper(), replayHttp)
			.runTyped(boardUrl, boardInfo, ssrFindings, stashedOwnPins, options, outputRelativePath, seenPinIds,
				emitDownload, onProgress)

	/**
	 * seenPinIds is a mutable set passed by reference. Ids the step records are therefore visible
	 * to the caller and to later harvests given the same set.
	 */
	override suspend fun harvestPinRelatedPins(
		pinId: String,
		pinFinalUrl: String,
		ssrFindings: HtmlSSRFindings?,
		options: PinterestDownloadOptions,
		outputRelativePath: String,
		seenPinIds: MutableSet<String>?,
		emitDownload: suspend (Pin, DownloadRequest) -> Unit,
		onProgress: (PinsHarvestProgress) -> Unit,
	) =
		HarvestPinRelatedPinsStep(controller, gate, helper())
			.runTyped(ssrFindings, options, outputRelativePath, seenPinIds, emitDownload, onProgress)

	/**
	 * pinFinalUrl comes before pinId here, and the step receives them in that same order. Swapping
	 * them at either end would silently mix up the URL and the id.
	 */
	override suspend fun harvestPinVisualPins(
		pinFinalUrl: String,
		pinId: String,
		options: PinterestDownloadOptions,
		outputRelativePath: String,
		seenPinIds: MutableSet<String>?,
		emitDownload: suspend (Pin, DownloadRequest) -> Unit,
		onProgress: (PinsHarvestProgress) -> Unit,
	) =
		HarvestPinVisualPinsStep(controller, gate, helper())
			.runTyped(pinFinalUrl, pinId, options, outputRelativePath, seenPinIds, emitDownload, onProgress)

	/**
	 * A null ssrFindings is replaced with an empty HtmlSSRFindings(), so this step always receives
	 * a non-null value. No other method here substitutes a default.
	 */
	override suspend fun harvestSearchPins(
		ssrFindings: HtmlSSRFindings?,
		options: PinterestDownloadOptions,
		outputRelativePath: String,
		seenPinIds: MutableSet<String>?,
		emitDownload: suspend (Pin, DownloadRequest) -> Unit,
		onProgress: (PinsHarvestProgress) -> Unit,
	) =
		HarvestSearchPinsStep(controller, gate, helper())
			.runTyped(ssrFindings ?: HtmlSSRFindings(), options, outputRelativePath, seenPinIds, emitDownload, onProgress)

	/**
	 * section is non-null here, and progress uses SectionPinsHarvestProgress, which carries a
	 * section name alongside the count.
	 */
	override suspend fun harvestSectionPins(
		section: Section,
		sectionUrl: String,
		options: PinterestDownloadOptions,
		outputRelativePath: String,
		seenPinIds: MutableSet<String>?,
		emitDownload: suspend (Pin, DownloadRequest) -> Unit,
		onProgress: (SectionPinsHarvestProgress) -> Unit,
	) =
		HarvestSectionPinsStep(controller, gate, helper())
			.runTyped(section, sectionUrl, options, outputRelativePath, seenPinIds, emitDownload, onProgress)

	/**
	 * The URL is forwarded as the step's first argument. As with the other harvests, the result
	 * type follows whatever runTyped returns.
	 */
	override suspend fun harvestUserCreatedPins(
		user: User?,
		userUrlOrCreatedUrl: String,
		options: PinterestDownloadOptions,
		outputRelativePath: String,
		seenPinIds: MutableSet<String>?,
		emitDownload: suspend (Pin, DownloadRequest) -> Unit,
		onProgress: (PinsHarvestProgress) -> Unit,
	) =
		HarvestUserCreatedPinsStep(controller, gate, helper())
			.runTyped(userUrlOrCreatedUrl, options, outputRelativePath, seenPinIds, emitDownload, onProgress)
}

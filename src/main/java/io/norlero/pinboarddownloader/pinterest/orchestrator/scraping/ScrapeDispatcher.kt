/*
 * Routes each scraping operation to one of two injected Scraper backends, chosen by the
 * operation's functional type. For every call, approachFor reads the approach from the step policy
 * and passes it through the runtime store's effectiveApproach, and backendFor maps that result
 * onto a backend. The approach is resolved again on every call and never cached, so a change in
 * either store affects the next call. Each public method fixes its own FUNCTIONAL_TYPE and hands
 * its arguments to the same-named method on the chosen backend. requiresForeground uses the same
 * resolution and then reads the policy's foreground flag.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.scraping

import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.FUNCTIONAL_TYPE
import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.data_models.PAGE_TYPE
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.data_models.User
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.configs.StepPolicyStore
import io.norlero.pinboarddownloader.pinterest.orchestrator.ScrapeApproach
import io.norlero.pinboarddownloader.pinterest.orchestrator.StashedOkHttpRequest
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardSectionsDiscoveryProgress
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardSectionsDiscoveryResult
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardsDiscoveryProgress
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardsDiscoveryResult
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.PinsHarvestProgress
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.SectionPinsHarvestProgress
import io.norlero.pinboarddownloader.pinterest.templates.TemplatesRuntimeStore

/**
 * Owns the per-[FUNCTIONAL_TYPE] approach selection and delegates each call to the right
 * [Scraper].
 *
 * Every public method forwards its full argument list to the resolved backend unchanged, so
 * call sites stay oblivious to the backend choice. Routing keys only on the functional type,
 * never on the request itself.
 */
internal class ScrapeDispatcher(
    private val policyStore: StepPolicyStore,
    private val runtimeStore: TemplatesRuntimeStore,
    private val webViewReplay: Scraper,
    private val templates: Scraper,
) {

    /**
     * Resolve which [Scraper] handles the given functionalType by consulting its effective
     * [ScrapeApproach].
     */
    private fun backendFor(functionalType: FUNCTIONAL_TYPE): Scraper = when (approachFor(functionalType)) {
        // The `when` has no else branch and is used as an expression, so adding a ScrapeApproach
        // value stops this from compiling until that value is routed here and in
        // requiresForeground.
        ScrapeApproach.TEMPLATES -> templates
        // Both WebView approaches go to the same backend, and the approach itself is not passed
        // along, so this call cannot tell replay and mutation apart.
        ScrapeApproach.WEBVIEW_REPLAY, ScrapeApproach.WEBVIEW_MUTATION -> webViewReplay
    }

    /**
     * The effective approach for [functionalType]: the policy's approach as resolved by the
     * runtime store.
     */
    fun approachFor(functionalType: FUNCTIONAL_TYPE): ScrapeApproach =
        runtimeStore.effectiveApproach(policyStore.policyFor(functionalType).approach)

    /**
     * Legacy overload; [pageType] is ignored and routing keys only on [functionalType].
     */
    @Deprecated("Use approachFor(functionalType)")
    fun approachFor(pageType: PAGE_TYPE, functionalType: FUNCTIONAL_TYPE): ScrapeApproach =
        approachFor(functionalType)

    /**
     * Routed by BOARD_SECTIONS. The nullable board and SSR findings are passed on without checks,
     * and the default shouldStop never asks the backend to stop early.
     */
    suspend fun discoverBoardSections(
        boardInfo: Board?,
        ssrFindings: HtmlSSRFindings?,
        onProgress: (BoardSectionsDiscoveryProgress) -> Unit,
        shouldStop: () -> Boolean = { false },
    ): BoardSectionsDiscoveryResult = backendFor(FUNCTIONAL_TYPE.BOARD_SECTIONS)
        .discoverBoardSections(boardInfo, ssrFindings, onProgress, shouldStop)

    /**
     * Routed by SEARCH_BOARDS. The default targetCount of 50 is only forwarded; this class neither
     * enforces nor clamps it, so zero or negative values reach the backend unchanged.
     */
    suspend fun discoverSearchBoards(
        ssrFindings: HtmlSSRFindings?,
        targetCount: Int = 50,
        onProgress: (BoardsDiscoveryProgress) -> Unit,
        shouldStop: () -> Boolean = { false },
    ): BoardsDiscoveryResult = backendFor(FUNCTIONAL_TYPE.SEARCH_BOARDS)
        .discoverSearchBoards(ssrFindings, targetCount, onProgress, shouldStop)

    /**
     * Routed by USER_BOARDS. A null user is forwarded as is, and the backend decides what that
     * means.
     */
    suspend fun discoverUserBoards(
        user: User?,
        ssrFindings: HtmlSSRFindings?,
        onProgress: (BoardsDiscoveryProgress) -> Unit,
        shouldStop: () -> Boolean = { false },
    ): BoardsDiscoveryResult = backendFor(FUNCTIONAL_TYPE.USER_BOARDS)
        .discoverUserBoards(user, ssrFindings, onProgress, shouldStop)

    /**
     * Routed by PIN_INFO and returns the backend's Int unchanged. The caller's seenPinIds set is
     * passed by reference, not copied, so any ids the backend adds are visible to the caller. When
     * it is null, no shared set is passed.
     */
    suspend fun downloadPinThis(
        pinId: String,
        seedPin: Pin?,
        pinFinalUrl: String,
        ssrFindings: HtmlSSRFindings?,
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIds: MutableSet<String>? = null,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
    ): Int = backendFor(FUNCTIONAL_TYPE.PIN_INFO)
        .downloadPinThis(
            pinId, seedPin, pinFinalUrl, ssrFindings, options, outputRelativePath, seenPinIds, emitDownload,
        )

    /**
     * Routed by BOARD_OWN_PINS. stashedOwnPins defaults to an empty list, and the return type is
     * inferred from the backend method, so changing that signature changes this one too.
     */
    suspend fun harvestBoardOwnPins(
        boardUrl: String,
        boardInfo: Board?,
        ssrFindings: HtmlSSRFindings?,
        stashedOwnPins: List<StashedOkHttpRequest> = emptyList(),
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIds: MutableSet<String>? = null,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
        onProgress: (PinsHarvestProgress) -> Unit,
    ) = backendFor(FUNCTIONAL_TYPE.BOARD_OWN_PINS).harvestBoardOwnPins(
        boardUrl, boardInfo, ssrFindings, stashedOwnPins, options, outputRelativePath, seenPinIds, emitDownload,
        onProgress,
    )

    /**
     * Routed by PIN_RELATED_PINS. Here pinId comes before pinFinalUrl, the reverse of
     * harvestPinVisualPins, so positional calls that move between the two would swap the values.
     */
    suspend fun harvestPinRelatedPins(
        pinId: String,
        pinFinalUrl: String,
        ssrFindings: HtmlSSRFindings?,
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIds: MutableSet<String>? = null,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
        onProgress: (PinsHarvestProgress) -> Unit,
    ) = backendFor(FUNCTIONAL_TYPE.PIN_RELATED_PINS).harvestPinRelatedPins(
        pinId, pinFinalUrl, ssrFindings, options, outputRelativePath, seenPinIds, emitDownload,
        onProgress,
    )

    /**
     * Routed by PIN_VISUAL_PINS. Unlike the related-pins harvest, it takes no SSR findings and
     * puts pinFinalUrl before pinId.
     */
    suspend fun harvestPinVisualPins(
        pinFinalUrl: String,
        pinId: String,
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIds: MutableSet<String>? = null,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
        onProgress: (PinsHarvestProgress) -> Unit,
    ) = backendFor(FUNCTIONAL_TYPE.PIN_VISUAL_PINS).harvestPinVisualPins(
        pinFinalUrl, pinId, options, outputRelativePath, seenPinIds, emitDownload,
        onProgress,
    )

    /**
     * Routed by SEARCH_PINS. It takes no URL or query, only the SSR findings, which are forwarded
     * even when null.
     */
    suspend fun harvestSearchPins(
        ssrFindings: HtmlSSRFindings?,
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIds: MutableSet<String>? = null,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
        onProgress: (PinsHarvestProgress) -> Unit,
    ) = backendFor(FUNCTIONAL_TYPE.SEARCH_PINS).harvestSearchPins(
        ssrFindings, options, outputRelativePath, seenPinIds, emitDownload, onProgress,
    )

    /**
     * Routed by SECTION_OWN_PINS. It is the only harvest that reports SectionPinsHarvestProgress
     * rather than PinsHarvestProgress, and its section is non-null.
     */
    suspend fun harvestSectionPins(
        section: Section,
        sectionUrl: String,
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIds: MutableSet<String>? = null,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
        onProgress: (SectionPinsHarvestProgress) -> Unit,
    ) = backendFor(FUNCTIONAL_TYPE.SECTION_OWN_PINS).harvestSectionPins(
        section, sectionUrl, options, outputRelativePath, seenPinIds, emitDownload,
        onProgress,
    )

    /**
     * Routed by USER_CREATED_PINS. The user may be null, while the URL string is always required
     * and forwarded unchanged.
     */
    suspend fun harvestUserCreatedPins(
        user: User?,
        userUrlOrCreatedUrl: String,
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIds: MutableSet<String>? = null,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
        onProgress: (PinsHarvestProgress) -> Unit,
    ) = backendFor(FUNCTIONAL_TYPE.USER_CREATED_PINS).harvestUserCreatedPins(
        user, userUrlOrCreatedUrl, options, outputRelativePath, seenPinIds, emitDownload,
        onProgress,
    )

    /**
     * Whether [functionalType] needs a foreground service. The TEMPLATES approach never does;
     * other approaches use the policy's value.
     */
    fun requiresForeground(functionalType: FUNCTIONAL_TYPE): Boolean {
        // Switches on the effective approach, not the raw policy approach. For example, if the
        // policy says WEBVIEW_REPLAY with requiresForeground true but the runtime store resolves
        // it to TEMPLATES, the answer is false.
        return when (approachFor(functionalType)) {
            ScrapeApproach.TEMPLATES -> false
            // For the WebView approaches, the policy is read a second time rather than reusing the
            // lookup inside approachFor. The two reads must agree for the answer to match the
            // backend that backendFor picks.
            ScrapeApproach.WEBVIEW_REPLAY, ScrapeApproach.WEBVIEW_MUTATION ->
                policyStore.policyFor(functionalType).requiresForeground
        }
    }

    /**
     * Kept only for older callers. Like the other legacy overload, it ignores pageType entirely.
     */
    @Deprecated("Use requiresForeground(functionalType)")
    fun requiresForeground(pageType: PAGE_TYPE, functionalType: FUNCTIONAL_TYPE): Boolean =
        requiresForeground(functionalType)
}

/*
 * Declares the suspending contract for scraping boards, sections, search results, users and pins,
 * most calls taking optional server-rendered HtmlSSRFindings. Discovery calls return result
 * objects, report progress through a callback and poll a shouldStop predicate that by default
 * never stops them. Harvest calls return nothing and instead pass each found Pin with its
 * DownloadRequest to the suspending emitDownload callback. Several calls accept the same optional
 * mutable seenPinIds set from the caller, so one set can be threaded through successive calls.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.scraping

import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.data_models.User
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.orchestrator.StashedOkHttpRequest
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardSectionsDiscoveryProgress
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardSectionsDiscoveryResult
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardsDiscoveryProgress
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardsDiscoveryResult
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.PinsHarvestProgress
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.SectionPinsHarvestProgress

interface Scraper {

    /**
     * Both boardInfo and ssrFindings are nullable, so a caller may pass neither and still get a
     * BoardSectionsDiscoveryResult back.
     */
    suspend fun discoverBoardSections(
        boardInfo: Board?,
        ssrFindings: HtmlSSRFindings?,
        onProgress: (BoardSectionsDiscoveryProgress) -> Unit,
        shouldStop: () -> Boolean = { false }
    ): BoardSectionsDiscoveryResult

    /**
     * targetCount defaults to 50 when omitted, and there is no search query parameter, so
     * ssrFindings is the only search-specific input.
     */
    suspend fun discoverSearchBoards(
        ssrFindings: HtmlSSRFindings?,
        targetCount: Int = 50,
        onProgress: (BoardsDiscoveryProgress) -> Unit,
        shouldStop: () -> Boolean = { false }
    ): BoardsDiscoveryResult

    /**
     * The user is nullable, and the result type is the same BoardsDiscoveryResult used for search
     * boards.
     */
    suspend fun discoverUserBoards(
        user: User?,
        ssrFindings: HtmlSSRFindings?,
        onProgress: (BoardsDiscoveryProgress) -> Unit,
        shouldStop: () -> Boolean = { false }
    ): BoardsDiscoveryResult

    /**
     * Unlike the harvest calls, this returns an Int; seenPinIds defaults to null, so callers that
     * omit it share no set with other calls.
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
    ): Int

    /**
     * stashedOwnPins are the own-pins requests captured during sections discovery, if any.
     */
    suspend fun harvestBoardOwnPins(
        boardUrl: String,
        boardInfo: Board?,
        ssrFindings: HtmlSSRFindings?,
        stashedOwnPins: List<StashedOkHttpRequest>,
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIds: MutableSet<String>? = null,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
        onProgress: (PinsHarvestProgress) -> Unit
    )

    /**
     * Pin id comes before the final URL here; harvestPinVisualPins takes the same two Strings in
     * the opposite order, so positional arguments swap silently.
     */
    suspend fun harvestPinRelatedPins(
        pinId: String,
        pinFinalUrl: String,
        ssrFindings: HtmlSSRFindings?,
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIds: MutableSet<String>? = null,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
        onProgress: (PinsHarvestProgress) -> Unit
    )

    /**
     * Takes no ssrFindings, unlike the related-pins harvest.
     */
    suspend fun harvestPinVisualPins(
        pinFinalUrl: String,
        pinId: String,
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIds: MutableSet<String>? = null,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
        onProgress: (PinsHarvestProgress) -> Unit
    )

    suspend fun harvestSearchPins(
        ssrFindings: HtmlSSRFindings?,
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIds: MutableSet<String>? = null,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
        onProgress: (PinsHarvestProgress) -> Unit
    )

    /**
     * Progress is reported as SectionPinsHarvestProgress rather than the PinsHarvestProgress used
     * by the other harvest calls.
     */
    suspend fun harvestSectionPins(
        section: Section,
        sectionUrl: String,
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIds: MutableSet<String>? = null,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
        onProgress: (SectionPinsHarvestProgress) -> Unit
    )

    /**
     * The user may be null, but the URL string is always required.
     */
    suspend fun harvestUserCreatedPins(
        user: User?,
        userUrlOrCreatedUrl: String,
        options: PinterestDownloadOptions,
        outputRelativePath: String,
        seenPinIds: MutableSet<String>? = null,
        emitDownload: suspend (Pin, DownloadRequest) -> Unit,
        onProgress: (PinsHarvestProgress) -> Unit
    )
}

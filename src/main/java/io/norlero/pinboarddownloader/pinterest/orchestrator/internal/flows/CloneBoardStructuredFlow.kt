/*
 * Clones one board into local folders. It waits for the gate, opens the board URL and checks that
 * it is a board, then builds the board's output folder. Next it discovers sections, harvests the
 * board's own pins into that folder, and harvests each section into a subfolder of it. Every
 * harvested pin leaves through emitDownload, while the optional callbacks report the stage and the
 * progress. A retryable section failure adds a RetryWorkItem.SectionPins to the shared RetryState
 * stash and the loop moves to the next section.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import android.os.SystemClock
import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.PAGE_TYPE
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.orchestrator.RetryState
import io.norlero.pinboarddownloader.pinterest.orchestrator.RetryWorkItem
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.ExpectedSkipException
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.RetryableStepException
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardSectionsDiscoveryProgress
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.PinsHarvestProgress
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.SectionPinsHarvestProgress
import io.norlero.pinboarddownloader.pinterest.utils.PathDecider
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import io.norlero.pinboarddownloader.utils.sout

/**
 * ## Clone board (structured)
 *
 * End-to-end flow for a single board:
 * 1) **Open + inspect board** and build board path.
 * 2) **Discover sections** via ScrapeDispatcher.discoverBoardSections.
 * 3) **Harvest board “own pins”** via ScrapeDispatcher.harvestBoardOwnPins.
 * 4) **Harvest each section** via ScrapeDispatcher.harvestSectionPins.
 *
 * Error classes per section:
 * - [ExpectedSkipException]: data-specific; logged and skipped.
 * - [RetryableStepException]: transient network/load issues; reported to the gate and stashed for retry.
 */
internal suspend fun PinterestJobOrchestratorImpl.cloneBoardStructured(
    retryState: RetryState,
    board: Board,
    idx: Int,
    total: Int,
    cleanBase: String,
    options: PinterestDownloadOptions,
    baseHostForRelative: String?,
    emitDownload: suspend (Pin, DownloadRequest) -> Unit,
    onStage: ((CloneBoardStage) -> Unit)? = null,
    onSectionsProgress: ((BoardSectionsDiscoveryProgress) -> Unit)? = null,
    onOwnPinsProgress: ((PinsHarvestProgress) -> Unit)? = null,
    onSectionProgress: ((Int, Int, String, SectionPinsHarvestProgress) -> Unit)? = null,
) {
    // Suspends until the gate lets work run; the same wait is repeated before each section, so a
    // pause takes effect between sections.
    gate.awaitCanRun(true)

    val boardUrl = board.url
    // A board without a URL returns before any stage callback fires.
    if (boardUrl.isNullOrBlank()) {
        "Board '${board.name ?: board.id}' has no URL; skipped".sout()
        return
    }

    val url = Tools.absolutizePinterestUrl(boardUrl, baseHostForRelative)
    onStage?.invoke(CloneBoardStage.Opening)

    val op = openAndInspect(url)
    // The `is Board` check is what lets later code use op.infoEntity as a Board.
    if (op.pageType != PAGE_TYPE.BOARD || op.infoEntity !is Board) {
        "Failed to open board '${board.name ?: board.id}'; skipped".sout()
        return
    }

    // Build local folder for this board -------------------------------------------------------------------------------
    val boardBase = op.basePathSuggestion
        ?: PathDecider.basePathForBoard(op.infoEntity, "board")

    // Blank parts are dropped and outer slashes are stripped. For example, cleanBase "Downloads"
    // and boardBase "alice/recipes" give "Downloads/alice/recipes", and an empty cleanBase gives
    // "alice/recipes".
    val boardFolder = listOf(cleanBase, boardBase)
        .filter { it.isNotBlank() }
        .joinToString("/")
        .trim()
        .trim('/')

    // Discover sections -----------------------------------------------------------------------------------------------
    onStage?.invoke(CloneBoardStage.DiscoveringSections)

    val boardEntity = op.infoEntity
    val ssr = op.ssrFindings

    // Discovery returns the sections plus own pins it stashed on the way, and those stashed pins
    // are handed to harvestBoardOwnPins below.
    val discovery = dispatcher.discoverBoardSections(
        boardEntity,
        ssr,
        { p -> onSectionsProgress?.invoke(p) },
        { false },
    )

    val sections = discovery.sections
    val ownPinsFromNext = discovery.stashedOwnPins

    // Harvest "Pins created by board owner" ---------------------------------------------------------------------------
    onStage?.invoke(CloneBoardStage.HarvestingOwnPins)

    // Own pins are written straight into boardFolder. This runs before the finalUrl check, so own
    // pins are harvested even when the sections are later skipped. An exception from this harvest
    // or from discovery is not caught and ends the board.
    dispatcher.harvestBoardOwnPins(
        op.finalUrl,
        boardEntity,
        ssr,
        ownPinsFromNext,
        options,
        boardFolder,
        null,
        { pin, request -> emitDownload(pin, request) },
        { p -> onOwnPinsProgress?.invoke(p) },
    )

    // Section loop ----------------------------------------------------------------------------------------------------
    val boardUrlFinal = op.finalUrl
    // Reaching this return means the own pins are done but no section is attempted.
    if (boardUrlFinal.isNullOrBlank()) {
        "Missing boardUrl for '${op.infoEntity.name ?: board.id}'; skipped sections".sout()
        return
    }

    // sIdx is zero-based and is reported together with sections.size to the stage and progress
    // callbacks.
    sections.forEachIndexed { sIdx, section ->
        gate.awaitCanRun(true)

        val slug = section.slug
        if (slug.isNullOrBlank()) {
            ("Section missing slug (board='${op.infoEntity.name ?: board.id}" + "${section.id}); skipped").sout()
            // Only this section is skipped; the loop continues with the next one.
            return@forEachIndexed
        }

        val sectionUrl = boardUrlFinal.trimEnd('/') + "/" + slug.trim('/') + "/"
        val sectionFolderName = PathDecider.sectionFolderName(section)
        val sectionFolder = listOf(boardFolder, sectionFolderName)
            .filter { it.isNotBlank() }
            .joinToString("/")
            .trim()
            .trim('/')

        onStage?.invoke(CloneBoardStage.HarvestingSection(sIdx, sections.size, slug))

        // Only the two exception types below are caught; any other exception leaves the loop and
        // ends the board.
        try {
            dispatcher.harvestSectionPins(
                section,
                sectionUrl,
                options,
                sectionFolder,
                null,
                { pin, request -> emitDownload(pin, request) },
                { p : SectionPinsHarvestProgress ->
                    onSectionProgress?.invoke(sIdx, sections.size, slug, p)
                }
            )
        } catch (e: ExpectedSkipException) {
            "Skipped section '${section.title ?: slug}' in board '${op.infoEntity.name ?: board.id}': ${e.reason}".sout()
        } catch (e: RetryableStepException) {
            // runCatching keeps a failure in reporting from preventing the work item from being
            // stashed.
            runCatching { gate.reportSuspectedNetworkIssue() }

            val workItem = RetryWorkItem.SectionPins(section, sectionUrl, sectionFolder, options)

            val meta = workItem.meta
            // elapsedRealtime is monotonic time since boot, so the timestamps compare correctly
            // even if the wall clock changes.
            val now = SystemClock.elapsedRealtime()
            meta.attempts += 1
            meta.lastError = (e.message ?: e::class.simpleName)
            // The first-failure time is set only when it is not already positive.
            if (meta.firstFailedAtMs <= 0L) {
                meta.firstFailedAtMs = now
            }
            meta.lastFailedAtMs = now

            // Dedupe stash for same section URL + relative path
            if (retryState.retryStash.none { item ->
                    item is RetryWorkItem.SectionPins &&
                        item.sectionUrl == sectionUrl &&
                        item.outputRelativePath == sectionFolder
                }) {
                retryState.retryStash.add(workItem)
            }

            "cloneBoardStructured: section '${section.title ?: slug}' retryable failure: ${e.message}".sout()
        }
    }
}

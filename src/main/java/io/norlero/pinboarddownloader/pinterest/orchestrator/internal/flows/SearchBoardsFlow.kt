/*
 * Runs a board search as two phases. First it discovers boards from the opened page's
 * server-rendered findings and publishes a progress count and the resulting list. Then it suspends
 * until an execution spec arrives, keeps the discovered boards the spec selects, and hands them to
 * the download pipeline. A stop flag shared with the discovery callback is cleared before and
 * after discovery.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.FUNCTIONAL_TYPE
import io.norlero.pinboarddownloader.pinterest.orchestrator.JobMode
import io.norlero.pinboarddownloader.pinterest.orchestrator.PinterestTaskSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.RetryState
import io.norlero.pinboarddownloader.pinterest.orchestrator.SearchTaskSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.contracts.OpenAndInspectResults
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl

import kotlinx.coroutines.CompletableDeferred

internal suspend fun PinterestJobOrchestratorImpl.runSearchBoardsFlow(
    opened: OpenAndInspectResults,
    retryState: RetryState,
) {
    val requiresForeground = dispatcher.requiresForeground(FUNCTIONAL_TYPE.SEARCH_BOARDS)
    // Clearing first keeps a stop request left from an earlier run from ending this discovery at
    // once.
    stopDiscoveryRequested.set(false)
    requiresForegroundNow.value = requiresForeground
    setMode(JobMode.DISCOVERING)
    setDiscoveryCount(0)

    val discovered = ArrayList<Board>()
    // Discovery aims for 50 boards, and shouldStop lets a stop request end it early.
    val parsed = dispatcher.discoverSearchBoards(
        ssrFindings = opened.ssrFindings,
        targetCount = 50,
        onProgress = { p -> setDiscoveryCount(p.boardsFound) },
        shouldStop = { stopDiscoveryRequested.get() },
    )
    discovered.clear()
    discovered.addAll(parsed.boards)

    // The deferred is created before the mode becomes READY, so a spec supplied after READY has
    // something to complete.
    awaitingExecution = CompletableDeferred()
    requiresForegroundNow.value = false
    stopDiscoveryRequested.set(false)

    setDiscoveredBoards(discovered.toList())
    setDiscoveryCount(discovered.size)
    setMode(JobMode.READY)

    // Suspends until the execution spec (selected boards, path, options) is supplied.
    val execSpec = awaitingExecution!!.await()
    // For example, "  /Art/Boards/ " becomes "Art/Boards".
    val basePath = execSpec.basePath.trim().trim('/', '\\')
    val options = execSpec.options
    val task = execSpec.task
    val searchSpec = (task as? PinterestTaskSpec.Search)
        ?: error("SEARCH_BOARDS expects a SEARCH task (got: ${task::class.simpleName})")
    val boardsSpec = when (val spec = searchSpec.spec) {
        is SearchTaskSpec.Boards -> spec
        else -> error("Unsupported SEARCH task for SEARCH_BOARDS: ${spec::class.simpleName}")
    }

    val selectedIds = boardsSpec.boardIds
    require(selectedIds.isNotEmpty()) { "Please select at least one board" }

    // Selected ids that were not discovered are dropped, and if none match, the next check throws.
    val selected = discovered.filter { it.id in selectedIds }
    require(selected.isNotEmpty()) { "Selected boards not found (please retry)" }

    // The download's foreground need comes from BOARD_OWN_PINS, not SEARCH_BOARDS.
    val reqFg = dispatcher.requiresForeground(FUNCTIONAL_TYPE.BOARD_OWN_PINS)
    runDownloadPipelineExecution(reqFg) { pipeline ->
        runSearchBoardsPipeline(
            pipeline = pipeline,
            opened = opened,
            selectedBoards = selected,
            impl = this@runSearchBoardsFlow,
            retryState = retryState,
            cleanBase = basePath,
            dlOptions = options,
        )
    }
}

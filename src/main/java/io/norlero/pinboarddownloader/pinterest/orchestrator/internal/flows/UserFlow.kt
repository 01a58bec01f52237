/*
 * Runs a user-page job in two phases: it discovers the user's boards, then waits for an execution
 * plan and downloads pins. The orchestrator's shared state reports progress to the rest of the
 * orchestrator: the stop flag, the foreground flag, the mode and the discovery count. The flow
 * suspends on the awaitingExecution deferred between the two phases.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.FUNCTIONAL_TYPE
import io.norlero.pinboarddownloader.data_models.User
import io.norlero.pinboarddownloader.pinterest.orchestrator.JobMode
import io.norlero.pinboarddownloader.pinterest.orchestrator.PinterestTaskSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.RetryState
import io.norlero.pinboarddownloader.pinterest.orchestrator.contracts.OpenAndInspectResults
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl
import kotlinx.coroutines.CompletableDeferred

internal suspend fun PinterestJobOrchestratorImpl.runUserFlow(opened: OpenAndInspectResults, retryState: RetryState?) {
    val url = opened.finalUrl

    // Discovery
    val discoveryRequiresForeground = dispatcher.requiresForeground(FUNCTIONAL_TYPE.USER_BOARDS)
    // Cleared so that a stop request left over from an earlier run does not end this discovery at
    // once.
    stopDiscoveryRequested.set(false)
    requiresForegroundNow.value = discoveryRequiresForeground
    setMode(JobMode.DISCOVERING)
    setDiscoveryCount(0)
    val discovered = mutableListOf<Board>()

    // A non-User info entity becomes null instead of failing the cast.
    val user = (opened.infoEntity as? User)
    val boards = dispatcher.discoverUserBoards(
        user,
        opened.ssrFindings,
        { progress -> setDiscoveryCount(progress.boardsFound) },
        { stopDiscoveryRequested.get() },
    )

    discovered.clear()
    discovered.addAll(boards.boards)

    // A fresh deferred is set before the mode turns READY, and the flow then suspends on it until
    // a plan arrives.
    awaitingExecution = CompletableDeferred()

    // Ready: wait for the execution plan
    requiresForegroundNow.value = false
    stopDiscoveryRequested.set(false)
    setDiscoveredBoards(discovered.toList())
    setDiscoveryCount(discovered.size)
    setMode(JobMode.READY)

    val plan = awaitingExecution!!.await()
    // Example: " /users/jo/ " becomes "users/jo".
    val folderName = plan.basePath.trim().trim('/', '\\')
    val options = plan.options
    // Any non-User task ends the flow with IllegalStateException.
    val userTask = when (val task = plan.task) {
        is PinterestTaskSpec.User -> task.spec
        else -> error("USER page expects a USER task (got: ${task::class.simpleName})")
    }

    // The foreground need here is checked for user-created pins, not for board discovery.
    runDownloadPipelineExecution(
        dispatcher.requiresForeground(FUNCTIONAL_TYPE.USER_CREATED_PINS),
    ) { pipeline ->
        dispatcher.downloadPins(
            url = url,
            options = options,
            userTask = userTask,
            boards = discovered.toList(),
            userFolderName = folderName,
            initialRetryState = retryState,
            pipeline = pipeline,
        )
    }
}

/*
 * Public entry point to job orchestration. The constructor packs every dependency into one
 * OrchestratorDeps and builds a single private implementation, and every property and function
 * forwards to it. State is exposed as flows taken directly from the implementation, so collectors
 * see the same flows it updates. Any ordering rules between the session, run, explorer and retry
 * calls live in that implementation.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator

import android.content.Context
import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.pinterest.configs.StepPolicyStore
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.OrchestratorDeps
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.ScrapeDispatcher
import io.norlero.pinboarddownloader.pinterest.other.AppError
import io.norlero.pinboarddownloader.pinterest.templates.TemplatesRuntimeStore
import io.norlero.pinboarddownloader.pinterest.utils.ReplayHttp
import io.norlero.webviewengine.WebViewEngineController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Facciata pubblica: espone lo stato e delega ogni azione a PinterestJobOrchestratorImpl.
 */
class PinterestJobOrchestrator internal constructor(
    appContext: Context,
    appScope: CoroutineScope,
    userAgent: String,
    controller: WebViewEngineController,
    replayHttp: ReplayHttp,
    policyStore: StepPolicyStore,
    runtimeStore: TemplatesRuntimeStore,
    gate: ExecutionGate,
    foregroundTracker: ForegroundTracker,
    dispatcher: ScrapeDispatcher
) {
    /**
     * Built once during construction, so each facade instance has its own implementation and
     * state.
     */
    private val impl: PinterestJobOrchestratorImpl = PinterestJobOrchestratorImpl(
        OrchestratorDeps(
            appContext = appContext,
            appScope = appScope,
            userAgent = userAgent,
            controller = controller,
            replayHttp = replayHttp,
            policyStore = policyStore,
            runtimeStore = runtimeStore,
            gate = gate,
            foregroundTracker = foregroundTracker,
            dispatcher = dispatcher
        )
    )

    /**
     * pauseReason is nullable, and null means no pause reason is set.
     */
    val mode: StateFlow<JobMode> = impl.mode
    val pauseReason: StateFlow<PauseReason?> = impl.pauseReason

    val pageInfo: StateFlow<PageInfoSnapshot?> = impl.pageInfo
    val sections: StateFlow<List<Section>> = impl.sections
    val boards: StateFlow<List<Board>> = impl.boards

    val discoveryCount: StateFlow<Int> = impl.discoveryCount
    val progress: StateFlow<ProgressCounters> = impl.progress

    val homeError: StateFlow<AppError.Home?> = impl.homeError
    val pageError: StateFlow<AppError.Page?> = impl.pageError

    /**
     * Unlike the other flows, this one is exposed as mutable, so callers can write the total
     * directly without going through the implementation's methods.
     */
    val totalDownloadCount: MutableStateFlow<Int> = impl.totalDownloadCount

    /**
     * Each item pairs a pin with its download requests, and confirmExplorer receives a list of
     * these items.
     */
    val explorerItems: StateFlow<List<ExplorerItem>> = impl.explorerItems

    fun setHomeError(error: AppError.Home?) = impl.setHomeError(error)
    fun clearHomeError() = impl.clearHomeError()

    fun setPageError(error: AppError.Page?) = impl.setPageError(error)
    fun clearPageError() = impl.clearPageError()

    fun openSession(inputUrl: String) = impl.openSession(inputUrl)
    fun resetSession() = impl.resetSession()

    fun startRun(spec: PinterestExecutionSpec) = impl.startRun(spec)
    fun stopDiscovery() = impl.stopDiscovery()
    fun stopFinding() = impl.stopFinding()
    fun confirmExplorer(selectedItems: List<ExplorerItem>) = impl.confirmExplorer(selectedItems)
    fun stopRun() = impl.stopRun()
    fun retryFailed() = impl.retryFailed()

    fun saveScreenshot() = impl.saveScreenshot()
    fun savePageSource() = impl.savePageSource()

    /**
     * Suspends until the implementation returns the snapshot, which is never null here, unlike the
     * nullable pageInfo flow.
     */
    suspend fun awaitPageInfoReady(): PageInfoSnapshot = impl.awaitPageInfoReady()
}

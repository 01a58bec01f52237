/*
 * Runs one job at a time: openSession opens and inspects a link, publishes what it found, and then
 * runs the flow for that page type. While that flow runs, callers steer it with startRun,
 * stopDiscovery, stopFinding, stopRun and resetSession. State goes out through read-only
 * StateFlows. The flows write back through the internal setters, the harvest counters, and the
 * jobs, channels and deferreds held here. A session id guards teardown: openSession stores a fresh
 * id and stopRun sets it to zero. runSession publishes an error or cleans up only while its own id
 * is still the active one.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal

import android.content.Context
import io.norlero.pinboarddownloader.enable_templates_open_fallback_to_webview
import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.FUNCTIONAL_TYPE
import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.data_models.PAGE_TYPE
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.downloading_engine.DownloadEngine
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.orchestrator.BoardTaskSpec
import io.norlero.pinboarddownloader.pinterest.configs.StepPolicyStore
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExplorerItem
import io.norlero.pinboarddownloader.pinterest.orchestrator.ForegroundTracker
import io.norlero.pinboarddownloader.pinterest.orchestrator.JobMode
import io.norlero.pinboarddownloader.pinterest.orchestrator.PageInfoSnapshot
import io.norlero.pinboarddownloader.pinterest.orchestrator.PauseReason
import io.norlero.pinboarddownloader.pinterest.orchestrator.PinterestExecutionSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.ProgressCounters
import io.norlero.pinboarddownloader.pinterest.orchestrator.RetryState
import io.norlero.pinboarddownloader.pinterest.orchestrator.ScrapeApproach
import io.norlero.pinboarddownloader.pinterest.orchestrator.StashedOkHttpRequest
import io.norlero.pinboarddownloader.pinterest.orchestrator.UserTaskSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.contracts.OpenAndInspectResults
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.ExpectedSkipException
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.RetryableStepException
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.download.DownloadPipeline
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows.PinsBatchProgress
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows.UserFlowPipelineBlock
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows.runBoardDownload
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows.runBoardFlow
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows.runPinFlow
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows.runSearchBoardsFlow
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows.runSearchPinsFlow
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows.runSectionFlow
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows.runUserFlow
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.retry.RetryGuardrail
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.ScrapeDispatcher
import io.norlero.pinboarddownloader.pinterest.orchestrator.steps.OpenAndInspectStep
import io.norlero.pinboarddownloader.pinterest.other.AppError
import io.norlero.pinboarddownloader.pinterest.other.HomeErrorException
import io.norlero.pinboarddownloader.pinterest.other.PageErrorException
import io.norlero.pinboarddownloader.pinterest.other.PageErrorReporter
import io.norlero.pinboarddownloader.pinterest.templates.TemplateOpenAndInspect
import io.norlero.pinboarddownloader.pinterest.templates.TemplatesRuntimeStore
import io.norlero.pinboarddownloader.pinterest.utils.ReplayHttp
import io.norlero.pinboarddownloader.settings.AppTelemetry
import io.norlero.pinboarddownloader.utils.OfflineTooLongException
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update

/**
 * Each instance starts three collectors on appScope in init. They run for as long as that scope
 * lives, whether or not a session is open.
 */
class PinterestJobOrchestratorImpl internal constructor(
    deps: OrchestratorDeps
) {

    /**
     * The dependencies are internal so that the flow functions, which receive this instance, can
     * reach the controller, gate, stores and dispatcher directly.
     */
    internal val appContext: Context = deps.appContext
    internal val appScope: CoroutineScope = deps.appScope
    internal val userAgent: String = deps.userAgent
    internal val controller: WebViewEngineController = deps.controller
    internal val replayHttp: ReplayHttp = deps.replayHttp
    internal val policyStore: StepPolicyStore = deps.policyStore
    internal val runtimeStore: TemplatesRuntimeStore = deps.runtimeStore
    internal val gate: ExecutionGate = deps.gate
    internal val foregroundTracker: ForegroundTracker = deps.foregroundTracker
    internal val dispatcher: ScrapeDispatcher = deps.dispatcher

    /**
     * Goes IDLE to OPENING in openSession and to EXECUTING in startRun or stopRun. It returns to
     * IDLE on an open failure or in resetSession.
     */
    private val _mode = MutableStateFlow(JobMode.IDLE)
    val mode: StateFlow<JobMode> = _mode.asStateFlow()

    /**
     * Null means nothing is holding the job back. Only handleGateState writes it.
     */
    private val _pauseReason = MutableStateFlow<PauseReason?>(null)
    val pauseReason: StateFlow<PauseReason?> = _pauseReason.asStateFlow()

    private val _pageInfo = MutableStateFlow<PageInfoSnapshot?>(null)
    val pageInfo: StateFlow<PageInfoSnapshot?> = _pageInfo.asStateFlow()

    private val _sections = MutableStateFlow<List<Section>>(emptyList())
    val sections: StateFlow<List<Section>> = _sections.asStateFlow()

    private val _boards = MutableStateFlow<List<Board>>(emptyList())
    val boards: StateFlow<List<Board>> = _boards.asStateFlow()

    private val _discoveryCount = MutableStateFlow(0)
    val discoveryCount: StateFlow<Int> = _discoveryCount.asStateFlow()

    /**
     * Internal so the flows can change counters directly as well as through updateProgress and the
     * harvest setters.
     */
    internal val _progress = MutableStateFlow(ProgressCounters())
    val progress: StateFlow<ProgressCounters> = _progress.asStateFlow()

    private val _homeError = MutableStateFlow<AppError.Home?>(null)
    val homeError: StateFlow<AppError.Home?> = _homeError.asStateFlow()

    private val _pageError = MutableStateFlow<AppError.Page?>(null)
    val pageError: StateFlow<AppError.Page?> = _pageError.asStateFlow()

    val totalDownloadCount = MutableStateFlow(0)

    /**
     * Cleared by startRun and resetSession. In explore mode its size is reported as the queued
     * count.
     */
    internal val _explorerItems = MutableStateFlow<List<ExplorerItem>>(emptyList())
    val explorerItems: StateFlow<List<ExplorerItem>> = _explorerItems.asStateFlow()

    /**
     * The session coroutine. openSession refuses to start while it is active, and stopRun cancels
     * it and sets it to null.
     */
    private var job: Job? = null
    /**
     * These handles are set by the flows. cleanupInternalsBestEffort cancels or closes each one
     * and then sets it to null.
     */
    internal var producerJob: Job? = null
    internal var downloadJob: Job? = null
    internal var downloadEngine: DownloadEngine? = null
    internal var downloadsChannel: Channel<DownloadRequest>? = null
    internal var explorerChannel: Channel<ExplorerItem>? = null
    internal var telemetryDownloadsJob: Job? = null
    /**
     * Set per attempt in openSession. The telemetry loop and the final report in cleanup send
     * counts against it. It is cleared on open failure and in cleanup.
     */
    internal var activeTelemetryAttemptId: String? = null

    /**
     * Ids come from incrementAndGet, so the first is 1. That leaves 0 free to mean no active
     * session in activeSessionId.
     */
    private val sessionIdCounter = AtomicLong(0L)
    private val activeSessionId = AtomicLong(0L)

    internal var currentExecutionSpec: PinterestExecutionSpec? = null
    /**
     * One-shot handoffs. startRun completes awaitingExecution with the spec, retryFailed completes
     * awaitingRetry, and confirmExplorer completes explorerConfirmed with the selection. Cleanup
     * drops all three.
     */
    internal var awaitingExecution: CompletableDeferred<PinterestExecutionSpec>? = null
    internal var awaitingRetry: CompletableDeferred<Unit>? = null
    internal var explorerConfirmed: CompletableDeferred<List<ExplorerItem>>? = null
    /**
     * Created in openSession and completed or failed by runSession. Cleanup cancels it and sets it
     * to null, after which awaitPageInfoReady throws.
     */
    private var pageInfoReady: CompletableDeferred<PageInfoSnapshot>? = null
    private val isLoadingExplorerItems = AtomicBoolean(false)
    /**
     * Raised by stopDiscovery. It is lowered again in openSession and in cleanup, so a request
     * never carries over into the next session.
     */
    internal val stopDiscoveryRequested = AtomicBoolean(false)
    /**
     * Only while this is true does a missing foreground produce the BACKGROUND pause reason.
     * Cleanup sets it back to false.
     */
    internal val requiresForegroundNow = MutableStateFlow(false)
    /**
     * Set by runSession once the open succeeds. downloadPins fails through checkNotNull while it
     * is null, and handlePageFailure reads its page type and final URL.
     */
    internal var openedPage: OpenAndInspectResults? = null

    /**
     * Pins harvested so far by a board run, from the board itself and from its sections; each
     * assignment republishes their sum as pinsDiscovered.
     */
    internal var ownPinsHarvested: Int = 0
        set(value) {
            field = value
            // For example, with sectionPinsHarvested at 15, setting this to 40 publishes
            // pinsDiscovered = 55.
            _progress.update { it.copy(pinsDiscovered = value + sectionPinsHarvested) }
        }
    internal var sectionPinsHarvested: Int = 0
        set(value) {
            field = value
            // Mirror of the setter above. Setting this to 15 while ownPinsHarvested is 40 also
            // gives 55.
            _progress.update { it.copy(pinsDiscovered = ownPinsHarvested + value) }
        }

    init {
        WebViewUrlLogger.install(controller = controller, scope = appScope)

        // collectLatest drops a pending handler when a newer value arrives, so only the latest
        // foreground state is acted on.
        appScope.launch {
            foregroundTracker.isForeground.collectLatest { isForeground ->
                handleForegroundChange(isForeground)
            }
        }

        // A network change recomputes the pause reason from the current manual-pause and
        // foreground values.
        appScope.launch {
            gate.networkHealthy.collectLatest { isHealthy ->
                handleNetworkHealth(isHealthy)
            }
        }

        // combine emits once each of the three StateFlows has a value, which is immediate, and
        // then on every change. The pause reason is therefore set at construction.
        appScope.launch {
            combine(
                gate.manualPaused,
                foregroundTracker.isForeground,
                gate.networkHealthy
            ) { manualPaused, foreground, networkHealthy ->
                Triple(manualPaused, foreground, networkHealthy)
            }
                .collectLatest { (manualPaused, foreground, networkHealthy) ->
                    handleGateState(manualPaused, foreground, networkHealthy)
                }
        }
    }

    /**
     * The one reason a job waits now: a manual pause first, then a needed foreground that is
     * missing, then the network.
     */
    private fun handleGateState(manualPaused: Boolean, foreground: Boolean, networkHealthy: Boolean) {
        // The first true branch wins. With manual pause off, the app in the background while
        // foreground is required, and the network down, the result is BACKGROUND. NETWORK only
        // shows once the app is back in front.
        _pauseReason.value = when {
            manualPaused -> PauseReason.MANUAL
            !foreground && requiresForegroundNow.value -> PauseReason.BACKGROUND
            !networkHealthy -> PauseReason.NETWORK
            else -> null
        }
    }

    private fun handleForegroundChange(isForeground: Boolean) {
        sout("OrchestratorImpl: foreground=$isForeground (requiresForeground=${requiresForegroundNow.value})")
        // The other two inputs are read from their current values rather than from the event.
        handleGateState(gate.manualPaused.value, isForeground, gate.networkHealthy.value)
    }

    private fun handleNetworkHealth(isHealthy: Boolean) {
        sout("OrchestratorImpl: networkHealthy=$isHealthy")
        // As with the foreground handler, only the network input comes from the event.
        handleGateState(gate.manualPaused.value, foregroundTracker.isForeground.value, isHealthy)
    }

    /**
     * Opens the link, publishes its PageInfoSnapshot (or fails pageInfoReady with the
     * HomeErrorException), then runs the flow of its page type until the run ends.
     */
    private suspend fun runSession(
        sessionId: Long,
        url: String,
        attemptId: String,
        retryState: RetryState
    ) {
        // Opening sits in its own try so that failures here become home errors. Failures in the
        // page flow below become page errors instead.
        val opened = try {
            openAndInspect(url).also {
                // The throw happens inside the try so the unsupported types follow the same
                // failure path as any other open error.
                if (it.pageType == PAGE_TYPE.SEARCH_VISUAL || it.pageType == PAGE_TYPE.UNKNOWN) {
                    throw HomeErrorException(AppError.Home.UnsupportedLink)
                }
            }
        } catch (ce: CancellationException) {
            // Cancellation from stopRun must propagate. If it did not, a stopped session would be
            // reported as an open failure.
            throw ce
        } catch (t: Throwable) {
            // Any non-home throwable becomes UnexpectedOpenFailure, with the original kept as the
            // cause.
            val failure = t as? HomeErrorException ?: HomeErrorException(AppError.Home.UnexpectedOpenFailure, t)
            sout("runSession: open failed (${describeOpenFailureForLog(t)})")
            AppTelemetry.updatePhase1(attemptId, false, failure.error.toString())
            // The error is published only if this session is still active. Resetting the id to 0
            // here lets openSession accept a new link. After stopRun the id is already 0, so a
            // stopped open reports nothing.
            if (activeSessionId.compareAndSet(sessionId, 0L)) {
                _homeError.value = failure.error
                _mode.value = JobMode.IDLE
                gate.setJobActive(false)
                activeTelemetryAttemptId = null
                // pageInfoReady is kept, failed, so a late awaitPageInfoReady still gets this error.
                pageInfoReady?.completeExceptionally(failure)
            }
            return
        }
        // If stopRun ran while the page was opening, the result is discarded without publishing
        // anything.
        if (activeSessionId.get() != sessionId) return

        // Stored before any flow starts, because downloadPins and handlePageFailure read it.
        openedPage = opened
        AppTelemetry.updatePhase1(attemptId, true, null)
        // A missing base path suggestion becomes an empty string.
        val snapshot = PageInfoSnapshot(
            pageType = opened.pageType,
            title = opened.title,
            infoEntity = opened.infoEntity,
            basePathSuggestion = opened.basePathSuggestion.orEmpty(),
            finalUrl = opened.finalUrl
        )
        _pageInfo.value = snapshot
        // Resumes callers blocked in awaitPageInfoReady. If stopRun has already set the deferred
        // to null, nothing resumes.
        pageInfoReady?.complete(snapshot)

        try {
            when (opened.pageType) {
                PAGE_TYPE.BOARD -> runBoardFlow(opened, retryState)
                PAGE_TYPE.SECTION -> runSectionFlow(opened)
                PAGE_TYPE.PIN -> runPinFlow(opened)
                PAGE_TYPE.USER -> runUserFlow(opened, retryState)
                PAGE_TYPE.SEARCH_PINS -> runSearchPinsFlow(opened)
                PAGE_TYPE.SEARCH_BOARDS -> runSearchBoardsFlow(opened, retryState)
                // These two types were rejected during the open above, so they appear here only so
                // that every page type is covered.
                PAGE_TYPE.SEARCH_VISUAL, PAGE_TYPE.UNKNOWN -> Unit
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            // A failure that arrives after stopRun has cleared this session is dropped. This is
            // what keeps a stop from showing as a page error.
            if (activeSessionId.get() != sessionId) return
            handlePageFailure(t)
            AppTelemetry.recordError(attemptId, "${t::class.java.simpleName}: ${t.message}")
            // Called after the error is published, so the UI sees the error and runEnded together.
            markRunEnded()
        } finally {
            // stopRun has already cleaned up when it cleared the session id.
            if (activeSessionId.get() == sessionId) cleanupInternalsBestEffort()
        }
    }

    // The dispatcher's board and user downloads: they run with this orchestrator's pipeline,
    // explorer and retry state, so they are declared here as extensions of ScrapeDispatcher.

    internal suspend fun ScrapeDispatcher.runCloneDownload(
        spec: BoardTaskSpec.CloneStructured,
        board: Board?,
        ssrFindings: HtmlSSRFindings?,
        basePath: String,
        stashedOwnPins: List<StashedOkHttpRequest>,
        discoveredSections: List<Section>,
        options: PinterestDownloadOptions,
        retryGuardrail: RetryGuardrail,
        retryState: RetryState,
        pipeline: DownloadPipeline,
        onPinsProgress: (PinsBatchProgress) -> Unit,
        onSectionPinsProgress: (PinsBatchProgress) -> Unit,
    ) = runBoardDownload(
        this, board, ssrFindings, basePath, stashedOwnPins, discoveredSections, true, false,
        options, retryGuardrail, retryState, pipeline, onPinsProgress, onSectionPinsProgress
    )

    /**
     * Same call as runCloneDownload except for the second positional flag to runBoardDownload.
     * These wrappers differ only in those two flags and in which sections they pass.
     */
    internal suspend fun ScrapeDispatcher.runFlattenedCloneDownload(
        boardTaskSpec: BoardTaskSpec.CloneFlattened,
        board: Board?,
        ssrFindings: HtmlSSRFindings?,
        basePath: String,
        stashedOwnPins: List<StashedOkHttpRequest>,
        discoveredSections: List<Section>,
        baseDownloadOptions: PinterestDownloadOptions,
        retryGuardrail: RetryGuardrail,
        retryState: RetryState,
        pipeline: DownloadPipeline,
        onPinsProgress: (PinsBatchProgress) -> Unit,
        onSectionPinsProgress: (PinsBatchProgress) -> Unit,
    ) = runBoardDownload(
        this, board, ssrFindings, basePath, stashedOwnPins, discoveredSections, true, true,
        baseDownloadOptions, retryGuardrail, retryState, pipeline, onPinsProgress,
        onSectionPinsProgress
    )

    /** Only the chosen sections, each into its own subfolder; the board's own pins are left out. */
    internal suspend fun ScrapeDispatcher.runSpecificSectionsDownload(
        task: BoardTaskSpec.DownloadSpecificSections,
        board: Board?,
        ssrFindings: HtmlSSRFindings?,
        basePath: String,
        stashedOwnPins: List<StashedOkHttpRequest>,
        discoveredSections: List<Section>,
        downloadOptions: PinterestDownloadOptions,
        retryGuardrail: RetryGuardrail,
        retryState: RetryState,
        pipeline: DownloadPipeline,
        onPinsProgress: (PinsBatchProgress) -> Unit,
        onSectionPinsProgress: (PinsBatchProgress) -> Unit,
    ) = runBoardDownload(
        this, board, ssrFindings, basePath, stashedOwnPins,
        discoveredSections.filter { it.id in task.sectionIds }, false, false, downloadOptions,
        retryGuardrail, retryState, pipeline, onPinsProgress, onSectionPinsProgress
    )

    /** The USER download: created pins and/or board clones, then the retry passes. */
    internal suspend fun ScrapeDispatcher.downloadPins(
        url: String,
        options: PinterestDownloadOptions,
        userTask: UserTaskSpec,
        boards: List<Board>,
        userFolderName: String,
        initialRetryState: RetryState?,
        pipeline: DownloadPipeline,
    ) = UserFlowPipelineBlock(
        userFinalUrl = url,
        userTask = userTask,
        cleanBase = userFolderName,
        impl = this@PinterestJobOrchestratorImpl,
        opened = checkNotNull(openedPage) { "No opened page" },
        dlOptions = options,
        retryState = initialRetryState ?: RetryState(),
        discoveredBoards = boards
    )(pipeline)

    /**
     * PageErrorException brings its own error and report flag, and OfflineTooLongException gets
     * its own page error. The three listed expected failures become FatalRuntime without a report.
     * Anything else becomes FatalRuntime and is reported.
     */
    private fun classifyPageFailure(t: Throwable): ClassifiedPageFailure {
        return when (t) {
            is PageErrorException -> ClassifiedPageFailure(
                error = t.error,
                reportToCrashlytics = t.reportToCrashlytics
            )

            is OfflineTooLongException -> ClassifiedPageFailure(
                error = AppError.Page.OfflineTooLong,
                reportToCrashlytics = false
            )

            is IllegalArgumentException -> ClassifiedPageFailure(
                error = AppError.Page.FatalRuntime,
                reportToCrashlytics = false
            )
            is RetryableStepException -> ClassifiedPageFailure(
                error = AppError.Page.FatalRuntime,
                reportToCrashlytics = false
            )
            is ExpectedSkipException -> ClassifiedPageFailure(
                error = AppError.Page.FatalRuntime,
                reportToCrashlytics = false
            )
            else -> ClassifiedPageFailure(
                error = AppError.Page.FatalRuntime,
                reportToCrashlytics = true
            )
        }
    }

    /**
     * Each step is wrapped in runCatching so one failing cancel or close does not stop the rest.
     * Every reference is set to null afterward, so a second call does nothing more. Called from
     * stopRun and from runSession's finally block.
     */
    private fun cleanupInternalsBestEffort() {
        requiresForegroundNow.value = false
        awaitingExecution = null
        awaitingRetry = null
        // Cancelling, rather than only dropping, makes any flow suspended on the selection resume
        // with cancellation instead of hanging.
        runCatching { explorerConfirmed?.cancel() }
        explorerConfirmed = null
        runCatching { pageInfoReady?.cancel() }
        pageInfoReady = null
        stopDiscoveryRequested.set(false)
        gate.setJobActive(false)

        // Cancelling these jobs and closing the channels ends producers and consumers that are
        // suspended on them.
        runCatching { producerJob?.cancel() }
        runCatching { downloadJob?.cancel() }
        runCatching { downloadEngine?.cancel() }
        runCatching { downloadsChannel?.close() }
        runCatching { explorerChannel?.close() }
        runCatching { telemetryDownloadsJob?.cancel() }

        producerJob = null
        downloadJob = null
        downloadEngine = null
        downloadsChannel = null
        explorerChannel = null
        currentExecutionSpec = null
        openedPage = null
        telemetryDownloadsJob = null
        // The final download count is sent before the attempt id is cleared. If the id is already
        // null, null is passed.
        AppTelemetry.updateDownloads(activeTelemetryAttemptId, _progress.value.downloadsCompleted)
        activeTelemetryAttemptId = null
    }

    /**
     * Any failure while loading the blank page is swallowed.
     */
    private fun resetWebViewToBlankBestEffort() {
        runCatching {
            controller.core.loadUrlNow("about:blank")
        }
    }

    private fun describeOpenFailureForLog(t: Throwable): String {
        return when (t) {
            is HomeErrorException -> "HomeError(${t.error})"
            else -> "${t::class.java.simpleName}: ${t.message}"
        }
    }

    private fun handlePageFailure(t: Throwable) {
        val classified = classifyPageFailure(t)
        _pageError.value = classified.error
        PageErrorReporter.logFatal(classified.error, t)

        if (classified.reportToCrashlytics) {
            PageErrorReporter.reportUnexpectedFatal(
                throwable = t,
                pageType = openedPage?.pageType,
                jobMode = _mode.value,
                spec = currentExecutionSpec,
                finalUrl = openedPage?.finalUrl,
                progress = _progress.value
            )
        }
    }

    private fun isConfidentTerminalOpenReason(reason: String): Boolean {
        // The reason is trimmed and lowercased with Locale.ROOT, so " HTTP 404 " matches "http
        // 404". Any listed reason counts as a final answer about the page.
        return when (reason.trim().lowercase(Locale.ROOT)) {
            "homepage",
            "ideas",
            "login",
            "invited",
            "http 404",
            "http 410" -> true
            else -> false
        }
    }

    /**
     * Decides whether a failed TEMPLATES open may retry through the WebView. Validation and
     * unsupported links never do, and retryable and unexpected failures always do. Non-home
     * throwables also do.
     */
    private fun shouldFallbackFromTemplateOpen(t: Throwable): Boolean {
        return when (t) {
            is HomeErrorException -> {
                when (val error = t.error) {
                    is AppError.Home.Validation -> false
                    AppError.Home.UnsupportedLink -> false
                    is AppError.Home.PrivateOrUnavailable -> !isConfidentTerminalOpenReason(
                        error.redirectReason
                    )
                    is AppError.Home.RetryableOpenFailure -> true
                    AppError.Home.UnexpectedOpenFailure -> true
                }
            }
            else -> true
        }
    }

    /**
     * Throws IllegalStateException before the first openSession and after cleanup. After a failed
     * open it rethrows that open's HomeErrorException.
     */
    suspend fun awaitPageInfoReady(): PageInfoSnapshot {
        val deferred = pageInfoReady ?: error("No active session")
        return deferred.await()
    }

    fun clearHomeError() {
        _homeError.value = null
    }

    fun clearPageError() {
        _pageError.value = null
    }

    /**
     * Does nothing when no selection is awaited or it was already completed. Only the first
     * confirmation counts.
     */
    fun confirmExplorer(selectedItems: List<ExplorerItem>) {
        sout("OrchestratorImpl: confirming explorer with ${selectedItems.size} items")
        explorerConfirmed?.complete(selectedItems)
    }

    /**
     * Routes one request either to the explorer for selection or to the download pipeline,
     * depending on exploreMode in the current spec.
     */
    internal suspend fun emitDownloadRequestToPipeline(
        pipeline: DownloadPipeline,
        requiresForeground: Boolean,
        pin: Pin,
        req: DownloadRequest,
        onQueuedCount: (Int) -> Unit
    ) {
        // In explore mode items go to the explorer for user selection instead of downloading
        if (currentExecutionSpec?.options?.exploreMode == true) {
            // With no explorer channel, for example after stopFinding or cleanup, the item is
            // dropped silently.
            val collector = explorerChannel ?: return
            try {
                collector.send(ExplorerItem(pin, listOf(req)))
            } catch (_: ClosedSendChannelException) {
            }
            // The queued count reported here is the current size of the explorer list. This method
            // does not change that list itself.
            onQueuedCount(_explorerItems.value.size)
            return
        }

        pipeline.emitWithQueuedCount(
            requiresForeground = requiresForeground,
            req = req,
            onQueuedCount = onQueuedCount
        )
    }

    /**
     * Ends finding and retrying and marks the run as ended. wasStopped is left unchanged, which is
     * how a natural end differs from stopRun.
     */
    internal fun markRunEnded() {
        _progress.update {
            it.copy(isFinding = false, isRetrying = false, runEnded = true)
        }
    }

    internal suspend fun openAndInspect(
        inputUrl: String,
        onNavigationStart: (() -> Unit)? = null
    ): OpenAndInspectResults {
        // The policy's approach is passed through the runtime store, which can replace it with a
        // different effective approach.
        val policy = policyStore.policyFor(FUNCTIONAL_TYPE.OPEN_AND_INSPECT)
        val effectiveApproach = runtimeStore.effectiveApproach(policy.approach)

        // Any approach other than TEMPLATES goes straight to the WebView step, and its errors
        // propagate unchanged.
        if (effectiveApproach != ScrapeApproach.TEMPLATES) {
            return OpenAndInspectStep(
                controller = controller,
                gate = gate,
                replayHttp = replayHttp,
                userAgent = userAgent
            ).run(inputUrl = inputUrl, onNavigationStart = onNavigationStart)
        }

        sout("openAndInspect: trying TEMPLATES open+inspect")

        return try {
            // onNavigationStart is only passed to the WebView step, so it is never called on the
            // template path.
            TemplateOpenAndInspect(gate = gate).run(inputUrl)
        } catch (t: Throwable) {
            val allowFallback =
                enable_templates_open_fallback_to_webview && shouldFallbackFromTemplateOpen(t)
            sout(
                "openAndInspect: TEMPLATES open+inspect failed (${describeOpenFailureForLog(t)}); " +
                        "fallbackEnabled=$enable_templates_open_fallback_to_webview " +
                        "fallbackEligible=$allowFallback"
            )

            if (!allowFallback) {
                throw t
            }

            sout("openAndInspect: falling back to WEBVIEW open+inspect")
            try {
                OpenAndInspectStep(
                    controller = controller,
                    gate = gate,
                    replayHttp = replayHttp,
                    userAgent = userAgent
                ).run(inputUrl = inputUrl, onNavigationStart = onNavigationStart)
            } catch (fallbackThrowable: Throwable) {
                sout(
                    "openAndInspect: WEBVIEW fallback failed " +
                            "(${describeOpenFailureForLog(fallbackThrowable)})"
                )
                // When the fallback also fails, its error is what propagates, and the template
                // error appears only in the log.
                throw fallbackThrowable
            }.also {
                sout("openAndInspect: WEBVIEW fallback succeeded")
            }
        }
    }

    fun openSession(inputUrl: String) {
        // Both guards must pass: no session coroutine may be active, and no session id may be
        // active. The second still blocks a new open while an id remains set.
        if (job?.isActive == true) return
        if (activeSessionId.get() != 0L) return

        _pageError.value = null
        _pageInfo.value = null
        _sections.value = emptyList()
        _boards.value = emptyList()
        _discoveryCount.value = 0
        // Assigning through the setters republishes pinsDiscovered as 0 before the whole progress
        // object is replaced below.
        ownPinsHarvested = 0
        sectionPinsHarvested = 0
        _progress.value = ProgressCounters()
        _mode.value = JobMode.OPENING
        stopDiscoveryRequested.set(false)
        gate.setJobActive(true)

        // The id is stored before launch so runSession can compare against it from its first step.
        val sessionId = sessionIdCounter.incrementAndGet()
        activeSessionId.set(sessionId)
        val retryState = RetryState()
        // Created before launch, so awaitPageInfoReady called right after openSession finds the
        // deferred rather than throwing.
        pageInfoReady = CompletableDeferred()
        val attemptId = AppTelemetry.startAttempt(inputUrl)
        activeTelemetryAttemptId = attemptId

        // Runs on appScope, so the session outlives the caller and ends only through runSession
        // returning or through stopRun.
        job = appScope.launch {
            runSession(
                sessionId = sessionId,
                url = inputUrl,
                attemptId = attemptId,
                retryState = retryState
            )
        }
    }

    /**
     * stopRun leaves the mode at EXECUTING with wasStopped set. This then clears errors and
     * results and returns the mode to IDLE.
     */
    fun resetSession() {
        // Stopping first clears the session id and cleans up, so the running session cannot
        // publish anything after the reset below.
        stopRun()
        clearHomeError()
        clearPageError()

        _pageInfo.value = null
        _sections.value = emptyList()
        _boards.value = emptyList()
        _explorerItems.value = emptyList()
        _discoveryCount.value = 0
        _progress.value = ProgressCounters()
        _mode.value = JobMode.IDLE

        // Loading a blank page leaves the WebView without the previous page after a reset.
        resetWebViewToBlankBestEffort()
    }

    fun retryFailed() {
        // isRetrying is set even when no retry is awaited. In that case nothing resumes.
        _progress.update {
            it.copy(isRetrying = true)
        }
        awaitingRetry?.complete(Unit)
    }

    fun savePageSource() {
        DebugCaptureUtils.savePageSource(
            appContext = appContext,
            scope = appScope,
            controller = controller,
            foregroundTracker = foregroundTracker
        )
    }

    fun saveScreenshot() {
        DebugCaptureUtils.saveScreenshot(
            appContext = appContext,
            scope = appScope,
            controller = controller,
            foregroundTracker = foregroundTracker
        )
    }

    internal fun setDiscoveredBoards(list: List<Board>) {
        _boards.value = list
    }

    internal fun setDiscoveredSections(list: List<Section>) {
        _sections.value = list
    }

    internal fun setDiscoveryCount(n: Int) {
        _discoveryCount.value = n
    }

    fun setHomeError(error: AppError.Home?) {
        _homeError.value = error
    }

    internal fun setMode(m: JobMode) {
        _mode.value = m
    }

    fun setPageError(error: AppError.Page?) {
        _pageError.value = error
    }

    /**
     * Overwrites rather than adds, so the caller passes the full pending count.
     */
    internal fun setRetryPending(n: Int) {
        _progress.update { it.copy(retryPendingCount = n) }
    }

    internal fun setRetrying(active: Boolean) {
        _progress.update { it.copy(isRetrying = active) }
    }

    fun startRun(spec: PinterestExecutionSpec) {
        // Once started, further calls are ignored until openSession or resetSession replaces the
        // progress. stopRun does not clear hasStarted.
        if (_progress.value.hasStarted) return

        currentExecutionSpec = spec
        _explorerItems.value = emptyList()
        _progress.update {
            it.copy(
                hasStarted = true,
                isFinding = true,
                isRetrying = false,
                runEnded = false,
                wasStopped = false,
                retryPendingCount = 0
            )
        }
        _mode.value = JobMode.EXECUTING
        // Resumes the flow waiting for the spec. If nothing is waiting, the spec is still kept in
        // currentExecutionSpec.
        awaitingExecution?.complete(spec)

        // Report completed downloads periodically, widening the interval while the count keeps changing
        telemetryDownloadsJob = appScope.launch {
            // The interval starts at 3 s and grows by 2 s after each reported change: 3, 5, 7, 9,
            // then 11 s, where it stays because 11 s is not below 10 s. A count of 0 is never
            // reported. Cleanup cancels this loop.
            var intervalMs = 3_000L
            var lastReportedCount = -1
            while (isActive) {
                delay(intervalMs)
                val count = _progress.value.downloadsCompleted
                if (count > 0 && count != lastReportedCount) {
                    AppTelemetry.updateDownloads(activeTelemetryAttemptId, count)
                    if (intervalMs < 10_000L) {
                        intervalMs += 2_000L
                    }
                    lastReportedCount = count
                }
            }
        }
    }

    fun stopDiscovery() {
        // Only raises the flag. The discovery flows check it and stop on their own.
        stopDiscoveryRequested.set(true)
    }

    /**
     * Ends finding without ending the session: page loading and the producer stop, and no more
     * explorer items are accepted. Downloads already queued are left alone.
     */
    fun stopFinding() {
        _progress.update {
            it.copy(isFinding = false)
        }
        runCatching { controller.core.stopLoading() }
        runCatching { producerJob?.cancel() }
        runCatching { explorerChannel?.close() }
    }

    fun stopRun() {
        // The id is cleared before anything is cancelled. The session's catch and finally blocks
        // then treat it as stale and skip error reporting and cleanup, which this method does
        // itself.
        activeSessionId.set(0L)
        runCatching { controller.core.stopLoading() }
        runCatching { downloadEngine?.cancel() }
        runCatching { downloadJob?.cancel() }
        runCatching { producerJob?.cancel() }
        runCatching { pageInfoReady?.cancel() }
        runCatching { awaitingExecution?.cancel() }
        runCatching { awaitingRetry?.cancel() }
        // Unlike the calls above, this cancel is not wrapped in runCatching.
        job?.cancel()

        cleanupInternalsBestEffort()

        job = null
        _mode.value = JobMode.EXECUTING
        _progress.update {
            it.copy(
                isFinding = false,
                isRetrying = false,
                runEnded = true,
                wasStopped = true
            )
        }
    }

    /**
     * update applies the transform atomically, retrying if another writer changes the counters at
     * the same time.
     */
    internal fun updateProgress(transform: (ProgressCounters) -> ProgressCounters) {
        _progress.update(transform)
    }

    /**
     * Pairs the page error to show with whether handlePageFailure also sends it through
     * reportUnexpectedFatal.
     */
    private data class ClassifiedPageFailure(
        val error: AppError.Page,
        val reportToCrashlytics: Boolean
    )
}

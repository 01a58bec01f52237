/*
 * Maps each page type to the task options it offers and runs a singleton controller between the
 * page UI and the job orchestrator. The UI calls onEnterPage, then onPageInfoReady once page info
 * arrives, then onStartRunClick. That method checks the free limit, the run state, the selections
 * and the folder, then turns the chosen TaskOption into a PinterestExecutionSpec for the
 * orchestrator. The controller shares state through selection and path flows and three plain flags
 * that its methods and init collectors read and write. onLeavePage and closeToHome handle
 * teardown. networkPauseBanner derives a delayed wait banner from orchestrator and network state.
 */
package io.norlero.pinboarddownloader.ui_production.controller

import com.ramcosta.composedestinations.navigation.DestinationsNavigator
import io.norlero.NetworkHealthMonitor
import io.norlero.pinboarddownloader.data_models.PAGE_TYPE
import io.norlero.pinboarddownloader.pinterest.ImageQuality
import io.norlero.pinboarddownloader.pinterest.MediaChoice
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.orchestrator.BoardTaskSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExplorerItem
import io.norlero.pinboarddownloader.pinterest.orchestrator.JobMode
import io.norlero.pinboarddownloader.pinterest.orchestrator.PageInfoSnapshot
import io.norlero.pinboarddownloader.pinterest.orchestrator.PauseReason
import io.norlero.pinboarddownloader.pinterest.orchestrator.PinTaskSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.PinterestExecutionSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.PinterestJobOrchestrator
import io.norlero.pinboarddownloader.pinterest.orchestrator.PinterestTaskSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.SearchTaskSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.SectionTaskSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.UserTaskSpec
import io.norlero.pinboarddownloader.pinterest.other.AppError
import io.norlero.pinboarddownloader.pinterest.other.PageErrorReporter
import io.norlero.pinboarddownloader.pinterest.other.PageValidationReason
import io.norlero.pinboarddownloader.settings.FreeUsageGuard
import io.norlero.pinboarddownloader.settings.oalgo
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.pinboarddownloader.utils.startActivityCatching
import io.norlero.pinboarddownloader.utils.tryOpenDirectoryInDocumentsUi
import io.norlero.pinboarddownloader.inAppReviewCandidate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

/**
 * Returns the tasks a page of this type offers, in the listed order. Any page type without a
 * branch falls to else and gets an empty list, so no task is offered for it.
 */
fun configFor(pageType: PAGE_TYPE): PageConfig =
    when (pageType) {
        PAGE_TYPE.BOARD -> PageConfig(
            tasks = listOf(TaskOption.BoardFullClone, TaskOption.BoardSelectSections),
        )

        PAGE_TYPE.SECTION -> PageConfig(
            tasks = listOf(TaskOption.SectionPins),
        )

        PAGE_TYPE.PIN -> PageConfig(
            tasks = listOf(TaskOption.PinThis, TaskOption.PinRelated, TaskOption.PinVisual),
        )

        PAGE_TYPE.SEARCH_PINS -> PageConfig(
            tasks = listOf(TaskOption.SearchPins),
        )

        PAGE_TYPE.SEARCH_BOARDS -> PageConfig(
            tasks = listOf(TaskOption.SearchBoardsSelect),
        )

        PAGE_TYPE.USER -> PageConfig(
            tasks = listOf(TaskOption.UserSelectBoards, TaskOption.UserFullClone),
        )

        else -> PageConfig(
            tasks = emptyList(),
        )
    }

/**
 * A single shared instance, so selections, flags and flows persist across visits until
 * resetSelections or orchestrator.resetSession clears them.
 */
object PageController {
    /**
     * Text for the wait banner. subtitle is nullable, but networkPauseBanner always fills it when
     * it builds one.
     */
    data class NetworkPauseBannerState(
        val title: String,
        val subtitle: String?,
    )
    /**
     * These delegates resolve lazily from Koin. The flow fields below read orchestrator during
     * object initialization, so it must be registered before PageController is first touched.
     */
    private val scope: CoroutineScope by KoinJavaComponent.inject(CoroutineScope::class.java)
    private val orchestrator: PinterestJobOrchestrator by KoinJavaComponent.inject(PinterestJobOrchestrator::class.java)
    private val network: NetworkHealthMonitor by KoinJavaComponent.inject(NetworkHealthMonitor::class.java)

    /**
     * Each field holds the orchestrator's own flow object, not a copy, so the UI observes
     * orchestrator state directly.
     */
    val mode = orchestrator.mode
    val pageInfo = orchestrator.pageInfo
    val sections = orchestrator.sections
    val boards = orchestrator.boards
    val discoveryCount = orchestrator.discoveryCount
    val progress = orchestrator.progress
    val pageError = orchestrator.pageError
    val explorerItems = orchestrator.explorerItems
    /**
     * Read only inside onStartRunClick, so changing quality or explore mode during a run does not
     * affect that run.
     */
    val imageQuality = MutableStateFlow(ImageQuality.HIGHEST)
    val exploreMode = MutableStateFlow(false)

    /**
     * Default folder name. onPageInfoReady replaces it only with a non-blank suggestion, and
     * resetSelections restores it.
     */
    val basePath = MutableStateFlow("downloaded_pins")
    val selectedSectionIds = MutableStateFlow<Set<String>>(emptySet())
    val selectedBoardIds = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Ensures stopRun is issued at most once while the limit stays reached during a run. It is
     * cleared when mode leaves EXECUTING, when the limit is no longer reached, or when entitlement
     * arrives.
     */
    private var limitStopIssued: Boolean = false
    val showPurchaseAlert = MutableStateFlow(false)
    /**
     * Set by onEnterPage and onLeavePage. The limit collector raises the purchase alert only while
     * this is true.
     */
    private var isPageActive: Boolean = false
    /**
     * Set by closeToHome so that the next onLeavePage resets the session once. Any other leave
     * keeps session and selections.
     */
    private var resetOnLeave: Boolean = false

    init {
        // Each collector runs on the injected scope for as long as that scope lives, independent
        // of whether the page is shown.
        scope.launch {
            // Mirrors the limit into HomeController. Example: reached true, not entitled, mode
            // EXECUTING, flag false, so stopRun is called and the flag becomes true. A repeated
            // true emission then skips the stop.
            FreeUsageGuard.free_limit_reached.collectLatest { reached ->
                HomeController.max_daily_limit_reached.value = reached
                if (reached && !oalgo.is_entitled.value) {
                    if (isPageActive) showPurchaseAlert.value = true
                    if (mode.value == JobMode.EXECUTING && !limitStopIssued) {
                        limitStopIssued = true
                        orchestrator.stopRun()
                    }
                } else {
                    limitStopIssued = false
                }
            }
        }

        scope.launch {
            // Leaving EXECUTING clears the flag so the limit can stop the next run again.
            mode.collectLatest { mode ->
                if (mode != JobMode.EXECUTING) limitStopIssued = false
            }
        }

        scope.launch {
            // Entitlement clears both the stop flag and any alert that is showing. A false value
            // changes nothing.
            oalgo.is_entitled.collectLatest { isEntitled ->
                if (isEntitled) {
                    limitStopIssued = false
                    showPurchaseAlert.value = false
                }
            }
        }

        scope.launch {
            // Marks a review candidate only for a run that has ended with at least one completed
            // download.
            progress.collectLatest { progress ->
                if (progress.runEnded && progress.downloadsCompleted > 0) {
                    inAppReviewCandidate.set(true)
                }
            }
        }
    }
    /**
     * Emits a banner only when mode is in a network phase, the orchestrator pauses for NETWORK,
     * and the monitor reports Unhealthy. Example: EXECUTING with runEnded false, NETWORK pause and
     * NO_NETWORK yields "No network connection" after 2 seconds. Eagerly starts collecting at once
     * with an initial null.
     */
    val networkPauseBanner =
        kotlinx.coroutines.flow.combine(
            orchestrator.pauseReason,
            network.status,
            orchestrator.mode,
            orchestrator.progress,
        ) { pauseReason, networkStatus, mode, progress ->
            val isNetworkPhase =
                when (mode) {
                    // The when covers every JobMode. EXECUTING counts as a network phase only
                    // until progress reports runEnded.
                    JobMode.DISCOVERING, JobMode.OPENING -> true
                    JobMode.EXECUTING -> !progress.runEnded
                    JobMode.READY, JobMode.IDLE, JobMode.EXPLORING -> false
                }
            if (!isNetworkPhase) return@combine null
            if (pauseReason != PauseReason.NETWORK) return@combine null

            // Probing, Healthy and Unknown give null, so the banner clears while the monitor
            // rechecks.
            when (networkStatus) {
                is NetworkHealthMonitor.Status.Probing,
                is NetworkHealthMonitor.Status.Healthy,
                is NetworkHealthMonitor.Status.Unknown,
                -> null

                is NetworkHealthMonitor.Status.Unhealthy -> {
                    val subtitle =
                        when (networkStatus.reason) {
                            NetworkHealthMonitor.Status.Reason.NO_NETWORK -> "No network connection"
                            NetworkHealthMonitor.Status.Reason.NOT_VALIDATED -> "No internet access"
                            NetworkHealthMonitor.Status.Reason.PROBE_FAILED -> "Pinterest not reachable"
                        }
                    NetworkPauseBannerState(
                        title = "Waiting for connection",
                        subtitle = subtitle,
                    )
                }
            }
        }.distinctUntilChanged().transformLatest { state ->
            // A banner is shown only after 2 seconds; clearing it is immediate.
            if (state == null) {
                emit(null)
            } else {
                // transformLatest cancels this wait when a new state arrives, so an outage that
                // recovers within 2 seconds never shows. distinctUntilChanged stops equal states
                // from restarting the wait.
                delay(2000)
                emit(state)
            }
        }.stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Clears an error left from before. If the limit is already reached on entry, the alert is
     * shown here without waiting for a collector emission.
     */
    fun onEnterPage() {
        isPageActive = true
        orchestrator.clearPageError()
        if (FreeUsageGuard.isLimitReached()) showPurchaseAlert.value = true
    }

    /**
     * Always hides the alert. The flag is cleared before the reset, so one closeToHome causes
     * exactly one reset.
     */
    fun onLeavePage() {
        isPageActive = false
        showPurchaseAlert.value = false
        if (!resetOnLeave) return
        resetOnLeave = false
        orchestrator.resetSession()
        resetSelections()
    }

    /**
     * Restores only the selections and the path. imageQuality and exploreMode keep their values.
     */
    private fun resetSelections() {
        selectedSectionIds.value = emptySet()
        selectedBoardIds.value = emptySet()
        basePath.value = "downloaded_pins"
    }

    /**
     * Wraps the reason, logs it, and publishes it as the page error the UI shows.
     */
    private fun setUserActionPageError(reason: PageValidationReason) {
        val error = AppError.Page.Validation(reason)
        PageErrorReporter.logValidation(error)
        orchestrator.setPageError(error)
    }

    /**
     * Every new snapshot drops earlier section and board selections and clears the page error. A
     * blank suggestion keeps the current basePath.
     */
    fun onPageInfoReady(snapshot: PageInfoSnapshot) {
        if (snapshot.basePathSuggestion.isNotBlank()) {
            basePath.value = snapshot.basePathSuggestion
        }
        selectedSectionIds.value = emptySet()
        selectedBoardIds.value = emptySet()
        orchestrator.clearPageError()
    }

    /**
     * Checks run in order: free limit, run already started, required selection, save folder. The
     * first failure sets the alert or a page error and returns without starting. Example:
     * BoardSelectSections with no sections selected gives NO_SECTION_SELECTED.
     */
    fun onStartRunClick(
        task: TaskOption,
        mediaChoice: MediaChoice = MediaChoice.BOTH,
    ) {
        // Cleared first so that only this attempt's outcome is shown.
        orchestrator.clearPageError()
        if (FreeUsageGuard.isLimitReached()) {
            showPurchaseAlert.value = true
            return
        }

        val currentProgress = orchestrator.progress.value
        // Either a started progress or EXECUTING mode blocks a second run, even after the first
        // run ended.
        if (currentProgress.hasStarted || orchestrator.mode.value == JobMode.EXECUTING) {
            setUserActionPageError(PageValidationReason.RUN_ALREADY_STARTED)
            return
        }

        // Only the three select tasks need a non-empty selection. Every other task passes through.
        when (task) {
            TaskOption.BoardSelectSections -> {
                if (selectedSectionIds.value.isEmpty()) {
                    setUserActionPageError(PageValidationReason.NO_SECTION_SELECTED)
                    return
                }
            }

            TaskOption.SearchBoardsSelect -> {
                if (selectedBoardIds.value.isEmpty()) {
                    setUserActionPageError(PageValidationReason.NO_BOARD_SELECTED)
                    return
                }
            }

            TaskOption.UserSelectBoards -> {
                if (selectedBoardIds.value.isEmpty()) {
                    setUserActionPageError(PageValidationReason.NO_BOARD_SELECTED)
                    return
                }
            }

            else -> Unit
        }

        val outputBase = basePath.value.trim().trim(*charArrayOf())
        val outputFolder = outputBase
            .replace("".toRegex(), "_")
        // The blank check is made on the final folder string that becomes basePath in the spec.
        if (outputFolder.isBlank()) {
            setUserActionPageError(PageValidationReason.SAVE_FOLDER_EMPTY)
            return
        }

        // Snapshots the current flow values, so later UI changes do not reach this run.
        val options =
            PinterestDownloadOptions(
                mediaChoice = mediaChoice,
                imageQuality = imageQuality.value,
                exploreMode = exploreMode.value,
            )

        // Covers every TaskOption, including ones configFor never offers. Selected ids are passed
        // as their current set values.
        val plan =
            when (task) {
                TaskOption.BoardFullClone -> {
                    PinterestTaskSpec.Board(
                        BoardTaskSpec.CloneStructured,
                    )
                }

                TaskOption.BoardAllFlattened -> {
                    PinterestTaskSpec.Board(
                        BoardTaskSpec.CloneFlattened,
                    )
                }

                TaskOption.BoardSelectSections -> {
                    PinterestTaskSpec.Board(
                        BoardTaskSpec.DownloadSpecificSections(
                            sectionIds = selectedSectionIds.value,
                        ),
                    )
                }

                TaskOption.PinThis -> {
                    PinterestTaskSpec.Pin(PinTaskSpec.This)
                }

                TaskOption.PinRelated -> {
                    PinterestTaskSpec.Pin(PinTaskSpec.RelatedPins)
                }

                TaskOption.PinVisual -> {
                    PinterestTaskSpec.Pin(PinTaskSpec.VisualPins)
                }

                TaskOption.SectionPins -> {
                    PinterestTaskSpec.Section(SectionTaskSpec.Pins)
                }

                TaskOption.SearchPins -> {
                    PinterestTaskSpec.Search(SearchTaskSpec.Pins)
                }

                TaskOption.SearchBoardsSelect -> {
                    PinterestTaskSpec.Search(
                        SearchTaskSpec.Boards(selectedBoardIds.value),
                    )
                }

                TaskOption.UserCreatedPins -> {
                    PinterestTaskSpec.User(UserTaskSpec.CreatedPins)
                }

                TaskOption.UserFullClone -> {
                    PinterestTaskSpec.User(UserTaskSpec.FullClone)
                }

                TaskOption.UserSelectBoards -> {
                    PinterestTaskSpec.User(
                        UserTaskSpec.SelectBoards(selectedBoardIds.value),
                    )
                }
            }
        // Only reached after every check passed, so a run starts only with a valid plan and a
        // non-blank folder.
        orchestrator.startRun(
            PinterestExecutionSpec(
                task = plan,
                options = options,
                basePath = outputFolder,
            ),
        )
    }

    /**
     * Checks only the free limit. Unlike onStartRunClick, it leaves run-state checks to the
     * orchestrator.
     */
    fun retryFailed() {
        if (FreeUsageGuard.isLimitReached()) {
            showPurchaseAlert.value = true
            return
        }
        orchestrator.retryFailed()
    }

    fun stopFinding() {
        orchestrator.stopFinding()
    }

    /**
     * Sets resetOnLeave before popping, so that onLeavePage, if the popped screen calls it,
     * performs the reset. If the pop returns false or throws, runCatching yields false, so the
     * flag is cleared and the reset happens directly.
     */
    fun closeToHome(navigator: DestinationsNavigator) {
        resetOnLeave = true
        val popped =
            runCatching {
                navigator.popBackStack()
            }.getOrDefault(false)
        if (popped) return
        resetOnLeave = false
        orchestrator.resetSession()
        resetSelections()
    }

    /**
     * The same call the limit collector uses to stop an executing run.
     */
    fun stopRunHard() {
        orchestrator.stopRun()
    }

    fun stopDiscovery() {
        orchestrator.stopDiscovery()
    }

    fun confirmExplorer(selectedItems: List<ExplorerItem>) {
        sout("PageController: forwarding confirmExplorer")
        orchestrator.confirmExplorer(selectedItems)
    }

    fun dismissPageError() {
        orchestrator.clearPageError()
    }

    /**
     * Tries four ways to open the folder in order and stops at the first that succeeds:
     * Download/<trimmed> in the documents UI, then the Download root, then the system downloads
     * view, then any files app. If all fail it only logs. An empty trimmed input skips the first
     * attempt.
     */
    fun openSaveFolder(
        context: android.content.Context,
        basePathInput: String,
    ) {
        val trimmed = basePathInput.trim().trim(*charArrayOf())
        val openedSpecific =
            trimmed.isNotEmpty() &&
                tryOpenDirectoryInDocumentsUi(
                    context = context,
                    docId = "primary:Download/$trimmed",
                )
        if (openedSpecific) return
        val openedDownloads =
            tryOpenDirectoryInDocumentsUi(
                context = context,
                docId = "primary:Download",
            )
        if (openedDownloads) return

        // FLAG_ACTIVITY_NEW_TASK lets the start succeed when the context is not an Activity.
        val viewDownloads =
            android.content.Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        if (startActivityCatching(context, viewDownloads)) return

        val fallbackViewIntent =
            android.content.Intent(android.content.Intent.ACTION_MAIN)
                .addCategory(android.content.Intent.CATEGORY_APP_FILES)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        if (startActivityCatching(context, fallbackViewIntent)) return

        "PageController.openSaveFolder: no handler available to open folder".sout()
    }
}

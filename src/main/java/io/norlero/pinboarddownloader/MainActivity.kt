/*
 * Hosts the app's Compose UI: a navigation host from the generated graph, plus a WebView engine
 * layer that is raised, lowered and hidden by the shared isWebViewOnTop flow, with a touch-eating
 * backdrop and an offline popup stacked by zIndex. Shared links from the launch intent or later
 * intents are held in pendingIncomingUrl and flushed once navController exists; each flush resets
 * the orchestrator session, fills HomeController.input, pops to the start screen and then triggers
 * a start. onCreate does the permission and startup work, onResume may show a review prompt, and
 * onStop saves user and settings data. Top-level helpers share one process-wide set of ids that
 * do_once, is_done and skip_once all read and mark.
 */
package io.norlero.pinboarddownloader

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import com.ramcosta.composedestinations.DestinationsNavHost
import com.ramcosta.composedestinations.generated.NavGraphs
import com.ramcosta.composedestinations.rememberNavHostEngine
import com.ramcosta.composedestinations.spec.DirectionDestinationSpec
import io.norlero.pinboarddownloader.auth.AuthSignInOverlay
import io.norlero.pinboarddownloader.i18n.LocalizedComponentActivity
import io.norlero.pinboarddownloader.pinterest.orchestrator.JobMode
import io.norlero.pinboarddownloader.pinterest.orchestrator.PinterestJobOrchestrator
import io.norlero.pinboarddownloader.settings.FreeUsageGuard
import io.norlero.pinboarddownloader.settings.o_global
import io.norlero.pinboarddownloader.settings.o_user
import io.norlero.pinboarddownloader.settings.oalgo
import io.norlero.pinboarddownloader.settings.onstart_settings_a
import io.norlero.pinboarddownloader.settings.save_settings_a
import io.norlero.pinboarddownloader.ui.old_theme.AppTheme
import io.norlero.pinboarddownloader.ui_production.controller.HomeController
import io.norlero.pinboarddownloader.ui_production.higher_comps.OfflineGatePopup
import io.norlero.pinboarddownloader.utils.TimeTrust
import io.norlero.pinboarddownloader.utils.cor
import io.norlero.pinboarddownloader.utils.launchInappReview
import io.norlero.pinboarddownloader.utils.navigateToRoute
import io.norlero.webviewengine.WebViewEngineController
import io.norlero.webviewengine.compose.WebViewEngineRootHost
import io.norlero.webviewengine.compose.WebViewUnconsumedTouchBlocker
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.koin.android.scope.AndroidScopeComponent
import org.koin.androidx.scope.activityScope
import org.koin.core.scope.Scope
import org.koin.java.KoinJavaComponent

/**
 * Also an AndroidScopeComponent, so Koin can resolve activity-scoped dependencies through the
 * scope below.
 */
class MainActivity : LocalizedComponentActivity(), AndroidScopeComponent {

    /**
     * The Koin scope is created lazily and tied to this activity's lifecycle by the activityScope
     * delegate.
     */
    override val scope: Scope by activityScope()


    /**
     * Assigned only during composition inside setContent. flushPendingIncomingUrl and
     * navigateHomeScreen check isInitialized first, but navigate does not, so it must only be
     * called after the first composition.
     */
    lateinit var navController: NavHostController
    /**
     * Holds at most one shared URL; a newer share overwrites an older one that has not been
     * flushed yet.
     */
    private var pendingIncomingUrl: String? = null

    /**
     * Launched once from onCreate. The settings load is wrapped in do_once, so a recreated
     * activity in the same process skips it, and any exception it throws is swallowed.
     * oalgo.start0 runs on a new IO scope that is not tied to this activity's lifecycle.
     */
    private suspend fun toRepeatOnLifecycle() {
        device_idd = getdevice_id()
        HomeController.deviceIdState.value = device_idd
        do_once("load_settings_a") {
            try {
                onstart_settings_a(this@MainActivity)
            } catch (e: Exception) {
            }
        }
        CoroutineScope(Dispatchers.IO).launch {
            oalgo.start0(this@MainActivity)
        }
    }

    fun navigate(route: String) {
        navController.navigate(route)
    }

    /**
     * Example: mode EXECUTING with progress null gives runEnded false, so the share is refused
     * with a toast. EXECUTING with runEnded true, or any other mode, lets the new link replace the
     * session.
     */
    private fun applyIncomingUrl(url: String) {
        val orchestrator = KoinJavaComponent.get<PinterestJobOrchestrator>(PinterestJobOrchestrator::class.java)
        val running = orchestrator.mode.value == JobMode.EXECUTING
        val runEnded = orchestrator.progress.value?.runEnded == true
        if (running && !runEnded) {
            Toast.makeText(this,
                getString(
                    R.string.shared_link_app_already_downloading),
                Toast.LENGTH_SHORT).show()
            return
        }

        // A new share resets the previous session before starting.
        orchestrator.resetSession()

        HomeController.input.value = url

        // Go to the main screen before starting the job.
        navigateHomeScreen()

        // Start only once the activity is RESUMED and routing has settled.
        lifecycleScope.launch {
            // The 250 ms delay gives the back-stack pops time to settle. If the activity is no
            // longer resumed, the start is skipped, but HomeController.input keeps the URL.
            delay(250)
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@launch
            HomeController.onStartClick(this@MainActivity)
        }
    }

    /**
     * Returns early and keeps the URL pending until navController exists. It clears the field
     * before applying, so a re-entrant flush cannot apply the same URL twice.
     */
    internal fun flushPendingIncomingUrl() {
        val pending = pendingIncomingUrl ?: return
        if (!::navController.isInitialized) return
        pendingIncomingUrl = null
        applyIncomingUrl(pending)
    }

    private fun navigateHomeScreen() {
        if (!::navController.isInitialized) return
        // Pop back to the start destination.
        while (true) {
            if (navController.previousBackStackEntry == null) return
            val popped = runCatching { navController.popBackStack() }.getOrDefault(false)
            if (!popped) return
        }
    }

    private suspend fun initial1() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen stays on for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // On API 29 and above the flag is set to true without asking. Below that it reflects the
        // current runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            writePermissionGranted = true
        } else {
            writePermissionGranted =
                ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
        }
        // Must be registered in onCreate, before the activity is STARTED, as the Activity Result
        // API requires. It is stored in a top-level property so other code can launch it. If the
        // result has no entry for the permission, the previous value is kept, and a grant starts
        // the job at once.
        permissionsLauncher =
            registerForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions()
            ) { permissions ->
                writePermissionGranted =
                    permissions[Manifest.permission.WRITE_EXTERNAL_STORAGE] ?: writePermissionGranted
                if (writePermissionGranted) {
                    cor {  HomeController.onStartClick(this@MainActivity) }
                }
            }

        // Cold-start share: take the URL from the launch intent. It is applied once the
        // NavHost is ready.
        ExternalLinkIntake.extractUrlOnce(intent)?.let { shared ->
            pendingIncomingUrl = shared
        }

        // Layer order by zIndex: offline popup 20, touch blocker 2, WebView scaffold 1 when shown,
        // backdrop 0.5, NavHost 0, and the scaffold at -1 when hidden.
        setContent {

            AppTheme(
                darkTheme = HomeController.is_dark.collectAsState().value,
            ) {
                val engine = rememberNavHostEngine()
                // rememberNavController returns the same remembered instance on each
                // recomposition, so this reassignment keeps the same controller.
                navController = engine.rememberNavController()
                // Runs once when this composition starts, after navController has been assigned,
                // so a cold-start share is applied here.
                LaunchedEffect(Unit) { flushPendingIncomingUrl() }
                val webViewEngineController = remember { KoinJavaComponent.get<WebViewEngineController>(
                    WebViewEngineController::class.java
                ) }

                val isWebViewVisibleState = isWebViewOnTop.collectAsState()
                val isSignInActiveState = HomeController.isSignInActive.collectAsState()

                // Back cancels an active sign-in, otherwise hides the WebView.
                BackHandler(enabled = isWebViewVisibleState.value) {
                    if (isSignInActiveState.value) {
                        HomeController.cancelSignIn()
                    } else {
                        isWebViewOnTop.value = false
                    }
                }
                Box(Modifier.fillMaxSize()) {
                    Scaffold(
                        modifier = Modifier
                            .fillMaxSize()
                            .systemBarsPadding()
                            // Raise and show the WebView layer only while it is on top.
                            .zIndex(if (isWebViewVisibleState.value) 1f else -1f)
                            .alpha(if (isWebViewVisibleState.value) 1f else 0f),
                        topBar = {
                            // Sign-in banner, shown while the WebView is on top and sign-in
                            // is active. Cancelling it calls HomeController.cancelSignIn().
                            if (isWebViewVisibleState.value && isSignInActiveState.value) {
                                val msgResId by HomeController.signInMessageResId.collectAsState()
                                AuthSignInOverlay(
                                    message = stringResource(msgResId),
                                    onCancel = { HomeController.cancelSignIn() },
                                )
                            }
                        },
                        contentWindowInsets = WindowInsets(0, 0, 0, 0),
                        content = { paddingValues ->
                            // Hosts the WebView engine inside the scaffold content.
                            WebViewEngineRootHost(
                                controller = webViewEngineController,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(paddingValues),

                                )
                        },
                    )

                    // While the WebView is on top, cover the Compose UI with an opaque backdrop
                    // in the theme's surface color that eats every touch reaching it. Sits above
                    // the NavHost, under the WebView layer.
                    if (isWebViewVisibleState.value) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .zIndex(0.5f)
                                .background(MaterialTheme.colorScheme.surface)
                                // Consume every pointer event.
                                .pointerInput(Unit) {
                                    // The loop never returns on its own; it ends when the backdrop
                                    // leaves composition and its pointer coroutine is cancelled.
                                    awaitPointerEventScope {
                                        while (true) {
                                            val event = awaitPointerEvent()
                                            event.changes.forEach { it.consume() }
                                        }
                                    }
                                },
                        )
                    }

                    DestinationsNavHost(

                        navGraph = NavGraphs.root,
                        engine = engine,
                        navController = navController
                    )

                    WebViewUnconsumedTouchBlocker(
                        enabled = false,
                        modifier = Modifier
                            .fillMaxSize()
                            .zIndex(2f),
                    )

                    // Shown while the trusted time check waits for the network.
                    if (TimeTrust.awaitingNetwork.collectAsState().value) {
                        // zIndex 20 puts the popup above every other layer, including the touch
                        // blocker.
                        OfflineGatePopup(modifier = Modifier.fillMaxSize().zIndex(20f))
                    }

                }
            }


        }

        // Bind the free-usage counters to the orchestrator.
        FreeUsageGuard.bindToOrchestrator()

        // lifecycleScope cancels this work if the activity is destroyed first.
        lifecycleScope.launch {
            toRepeatOnLifecycle()
        }

        cor { initial1() }

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later getIntent calls see this intent and not the
        // launch one.
        setIntent(intent)
        // A share can arrive while the activity is already running.
        // Queue it and flush right away if the NavHost is ready.
        ExternalLinkIntake.extractUrlOnce(intent)?.let { shared ->
            pendingIncomingUrl = shared
            // If navController is not ready yet, the URL stays pending and the LaunchedEffect in
            // setContent applies it.
            flushPendingIncomingUrl()
        }
    }

    override fun onResume() {
        super.onResume()
        // Show the in-app review prompt once per flagged return, after a short delay,
        // and only if the activity is still resumed.
        if (inAppReviewCandidate.getAndSet(false)) {
            cor {
                delay(3000)
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@cor
                do_once("launchInappReview") {
                    try {
                        launchInappReview(this@MainActivity)
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    /**
     * The order matters: pending counts are applied and day2dls is built before the saves start.
     * day2dls is "<day key>:<total>", so a total of 7 ends in ":7". The four IO calls run one
     * after another in a coroutine that outlives this activity.
     */
    override fun onStop() {
        // Apply pending download counts to the current user before saving.
        o_user.applyPendingDlsToCurrentUser()

        // Record the UTC day and download count only once server time is known.
        if (TimeTrust.hasServerTime()) {
            val todayUtc = TimeTrust.todayUtcKey()
            o_user.curr_userobj.value = o_user.curr_userobj.value?.copy(
                day2dls = "$todayUtc:${FreeUsageGuard.total_downloads.value}",
            )
        }
        CoroutineScope(Dispatchers.IO).launch {
            o_user.upload_userobj()
            o_user.save_userobj(this@MainActivity)
            save_settings_a(this@MainActivity)
            o_global.save_global(this@MainActivity)
        }
        super.onStop()
    }
}

/**
 * Lives for the whole process, so marks survive activity recreation but not a process restart.
 */
private val doOnceSet = mutableSetOf<String>()

/**
 * The id is marked before action runs, so an action that throws still counts as done and is never
 * retried.
 */
suspend fun do_once(id: String, action: suspend () -> Unit) {
    if (id in doOnceSet) return else doOnceSet += id
    action()
}

/**
 * Check and mark in one step: the first call for an id returns false and marks it, and every later
 * call returns true.
 */
fun is_done(id: String): Boolean {
    if (id in doOnceSet) return true else doOnceSet += id
    return false
}

/**
 * Holds the launcher registered in MainActivity.onCreate; accessing it before that throws
 * UninitializedPropertyAccessException.
 */
@SuppressLint("StaticFieldLeak")
lateinit var permissionsLauncher: ActivityResultLauncher<Array<String>>

/**
 * Stays false until MainActivity.onCreate sets it, and the permission callback updates it later.
 */
var writePermissionGranted = false

/**
 * Shared state: true raises the WebView layer, shows the backdrop and enables the back handler in
 * MainActivity.
 */
val isWebViewOnTop = MutableStateFlow(false)
/**
 * Consumed and cleared by MainActivity.onResume.
 */
val inAppReviewCandidate = AtomicBoolean(false)

/**
 * Passes this destination's route to navigateToRoute with the given context.
 */
suspend fun DirectionDestinationSpec.navigate(ctx: Context) = navigateToRoute(ctx, this.route)

suspend fun skip_once(id: String, action: suspend () -> Unit) {
    // The reverse of do_once: the first call for an id only marks it, and the second and later
    // calls run action. It shares the set with do_once and is_done, so an id marked here makes
    // later do_once calls with that id do nothing.
    if (id in doOnceSet) action() else doOnceSet += id
}

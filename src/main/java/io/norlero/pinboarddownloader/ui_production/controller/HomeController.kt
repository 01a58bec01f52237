/*
 * Keeps the home screen's state in StateFlows and turns its button actions into calls on the job
 * orchestrator, the templates store and the auth manager, all taken lazily from Koin. The init
 * block mirrors the orchestrator mode into isRunning and the global scrape approach into
 * templatesEnabled. A start launches a coroutine that opens a session, waits for page info, hands
 * it to PageController and navigates to the page screen. Failures clear isRunning and go to
 * HomeErrorReporter. Sign-in and sign-out run on the injected scope, and sign-in results come back
 * on the main dispatcher.
 */
package io.norlero.pinboarddownloader.ui_production.controller

import android.content.Context
import com.ramcosta.composedestinations.generated.destinations.PageScreenDestination
import io.norlero.pinboarddownloader.R
import io.norlero.pinboarddownloader.auth.AuthStatus
import io.norlero.pinboarddownloader.auth.PinterestAuthManager
import io.norlero.pinboarddownloader.auth.SignInResult
import io.norlero.pinboarddownloader.device_idd
import io.norlero.pinboarddownloader.permissionsLauncher
import io.norlero.pinboarddownloader.pinterest.orchestrator.JobMode
import io.norlero.pinboarddownloader.pinterest.orchestrator.PinterestJobOrchestrator
import io.norlero.pinboarddownloader.pinterest.orchestrator.ScrapeApproach
import io.norlero.pinboarddownloader.pinterest.other.AppError
import io.norlero.pinboarddownloader.pinterest.other.HomeErrorException
import io.norlero.pinboarddownloader.pinterest.other.HomeErrorReporter
import io.norlero.pinboarddownloader.pinterest.templates.TemplatesRuntimeStore
import io.norlero.pinboarddownloader.settings.settings_a_obj
import io.norlero.pinboarddownloader.utils.navigateToRoute
import io.norlero.pinboarddownloader.writePermissionGranted
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import org.koin.java.KoinJavaComponent

object HomeController {
    private val scope: CoroutineScope by KoinJavaComponent.inject(CoroutineScope::class.java)
    private val orchestrator: PinterestJobOrchestrator by KoinJavaComponent.inject(PinterestJobOrchestrator::class.java)
    private val templatesRuntimeStore: TemplatesRuntimeStore by KoinJavaComponent.inject(TemplatesRuntimeStore::class.java)
    private val authManager: PinterestAuthManager by KoinJavaComponent.inject(PinterestAuthManager::class.java)
    /**
     * Holds the latest start coroutine so that a new start cancels the previous one before
     * launching another.
     */
    private var processJob: Job? = null

    val input = MutableStateFlow("")
    val isRunning = MutableStateFlow(false)
    val deviceIdState = MutableStateFlow(device_idd)
    /**
     * This reads the store once at creation, and the collector in init keeps the value in step
     * after that.
     */
    val templatesEnabled = MutableStateFlow(
        templatesRuntimeStore.globalApproach.value == ScrapeApproach.TEMPLATES
    )
    val authStatus: StateFlow<AuthStatus> = authManager.status
    val isSignInActive = MutableStateFlow(false)
    val signInMessageResId = MutableStateFlow(R.string.auth_waiting_login)

    init {
        scope.launch {
            // Any mode other than IDLE counts as running, so isRunning drops back to false when
            // the orchestrator returns to IDLE after a reset.
            orchestrator.mode.collectLatest { mode ->
                isRunning.value = mode != JobMode.IDLE
            }
        }
        scope.launch {
            templatesRuntimeStore.globalApproach.collectLatest { approach ->
                templatesEnabled.value = approach == ScrapeApproach.TEMPLATES
            }
        }
    }

    val show_update = MutableStateFlow(false)
    val is_dark = MutableStateFlow(true)
    val max_daily_limit_reached = MutableStateFlow(false)
    val isbuying = MutableStateFlow(false)

    fun setInput(text: String) {
        input.value = text
        orchestrator.clearHomeError()
    }

    fun setTemplatesEnabled(enabled: Boolean) {
        // Changes to the scrape approach are ignored while a job is running.
        if (isRunning.value) return
        templatesRuntimeStore.setTemplatesEnabled(enabled)
        orchestrator.clearHomeError()
    }

    fun onStartClick(ctx: Context) {
        // While a job runs, the start button acts as a stop button.
        if (isRunning.value) {
            onStopClick()
            return
        }

        // Without write permission, the code requests it and resets the session, and the user has
        // to press start again.
        if (!writePermissionGranted) {
            permissionsLauncher.launch(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            onStopClick()
            return
        }

        val raw = input.value.trim()
        orchestrator.clearHomeError()
        processJob?.cancel()
        // The flag is set before the orchestrator reports a non-IDLE mode, so a second click while
        // the session is opening is treated as a stop.
        isRunning.value = true

        processJob = scope.launch {
            try {
                orchestrator.openSession(raw)
                val info = orchestrator.awaitPageInfoReady()
                PageController.onPageInfoReady(info)
                navigateToRoute(ctx, PageScreenDestination.route)
            } catch (_: CancellationException) {
                isRunning.value = false
            } catch (throwable: Throwable) {
                isRunning.value = false
                // A throwable that is not a HomeErrorException gives null here and is reported as
                // unexpected together with the raw input. UnexpectedOpenFailure reports its cause
                // when there is one. PrivateOrUnavailable is reported only when signed in, and any
                // other home error is not reported here.
                val homeError = (throwable as? HomeErrorException)?.error
                when (homeError) {
                    is AppError.Home.PrivateOrUnavailable -> {
                        if (authStatus.value == AuthStatus.SIGNED_IN) {
                            HomeErrorReporter.reportPrivateOrUnavailable(homeError)
                        }
                    }
                    AppError.Home.UnexpectedOpenFailure -> {
                        HomeErrorReporter.reportUnexpectedFailure(raw, throwable.cause ?: throwable)
                    }
                    null -> HomeErrorReporter.reportUnexpectedFailure(raw, throwable)
                    else -> Unit
                }
            }
        }
    }

    fun onStopClick() {
        orchestrator.resetSession()
    }

    fun cancelSignIn() {
        scope.launch {
            authManager.cancelSignIn()
        }
    }

    fun signIn(ctx: Context, onResult: ((SignInResult) -> Unit)? = null) {
        // This guard stops sign-in attempts from overlapping. The flag is cleared as soon as
        // signIn returns, before the toast or callback runs.
        if (isSignInActive.value) return
        isSignInActive.value = true
        signInMessageResId.value = R.string.auth_waiting_login
        scope.launch {
            val result = authManager.signIn()
            isSignInActive.value = false
            // The toast and the caller's callback run on the main thread, while signIn itself ran
            // on the injected scope.
            withContext(Dispatchers.Main) {
                if (result is SignInResult.Success) {
                    android.widget.Toast.makeText(
                        ctx,
                        ctx.getString(R.string.auth_success_toast),
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
                onResult?.invoke(result)
            }
        }
    }

    fun signOut(ctx: Context) {
        // Any running session is reset before the sign-out starts.
        onStopClick()
        scope.launch {
            authManager.signOut()
        }
    }

    fun dismissError() {
        orchestrator.clearHomeError()
    }

    suspend fun on_theme_change(ctx: Context) {
        // Flips the theme, then writes the new value into the settings as the first argument of
        // copy.
        is_dark.value = !is_dark.value
        settings_a_obj.value =
            settings_a_obj.value.copy(
                is_dark.value
            )
    }
}

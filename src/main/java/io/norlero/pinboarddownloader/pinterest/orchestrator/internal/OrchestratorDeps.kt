package io.norlero.pinboarddownloader.pinterest.orchestrator.internal

import android.content.Context
import io.norlero.pinboarddownloader.pinterest.configs.StepPolicyStore
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.ForegroundTracker
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.ScrapeDispatcher
import io.norlero.pinboarddownloader.pinterest.templates.TemplatesRuntimeStore
import io.norlero.pinboarddownloader.pinterest.utils.ReplayHttp
import io.norlero.webviewengine.WebViewEngineController
import kotlinx.coroutines.CoroutineScope

/**
 * Bundle of orchestrator dependencies, kept together so they can be
 * passed around as a single value.
 */
internal data class OrchestratorDeps(
    val appContext: Context,
    val appScope: CoroutineScope,
    val userAgent: String,
    val controller: WebViewEngineController,
    val replayHttp: ReplayHttp,
    val policyStore: StepPolicyStore,
    val runtimeStore: TemplatesRuntimeStore,
    val gate: ExecutionGate,
    val foregroundTracker: ForegroundTracker,
    val dispatcher: ScrapeDispatcher,
)

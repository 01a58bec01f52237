/*
 * Builds one WebViewEngine and hands that same instance to every sub-controller, so they all share
 * one engine; only the core controller also gets the coroutine scope.
 */
package io.norlero.webviewengine

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

public class WebViewEngineController(
    context: Context,
    config: WebViewEngineConfig = WebViewEngineConfig(),
) {
    /**
     * With SupervisorJob, a failing child coroutine does not cancel its siblings; Main.immediate
     * runs code at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * The engine keeps the application context rather than the context passed in.
     */
    public val engine: WebViewEngine = WebViewEngine(context.applicationContext, config)
    public val automation: AutomationController = AutomationController(engine)
    public val journal: JournalController = JournalController(engine)
    public val interceptJournal: InterceptJournalController = InterceptJournalController(engine)
    public val urlHistory: UrlHistoryController = UrlHistoryController(engine)
    public val core: CoreController = CoreController(engine, scope)
}

/*
 * Builds the app's dependency graph as one Koin module in which every definition is a `single`, so
 * each type is created once on first request and then shared. One desktop-style user agent in
 * `HttpIdentity` feeds the auth manager, health monitor, WebView engine config and orchestrator,
 * so all of them present the same client identity. Cookies go from a SharedPreferences-backed
 * store into both the cookie jar and the auth manager. `ExecutionGate` combines foreground state
 * with network health, and the orchestrator receives that gate, the WebView controller, replay
 * HTTP and the scrape dispatcher wrapping both scraping strategies.
 */
package io.norlero.pinboarddownloader

import android.content.Context
import com.google.gson.Gson
import io.norlero.NetworkHealthMonitor
import io.norlero.pinboarddownloader.auth.AuthCookieJar
import io.norlero.pinboarddownloader.auth.AuthCookieStore
import io.norlero.pinboarddownloader.auth.PinterestAuthManager
import io.norlero.pinboarddownloader.auth.PinterestAuthManagerImpl
import io.norlero.pinboarddownloader.auth.SharedPreferencesAuthCookieStore
import io.norlero.pinboarddownloader.pinterest.configs.StepPolicyStore
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.ForegroundTracker
import io.norlero.pinboarddownloader.pinterest.orchestrator.PinterestJobOrchestrator
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.ScrapeDispatcher
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.impl.TemplatesScraper
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.impl.WebViewReplayScraper
import io.norlero.pinboarddownloader.pinterest.templates.TemplatesRuntimeStore
import io.norlero.pinboarddownloader.pinterest.utils.ReplayHttp
import io.norlero.pinboarddownloader.utils.globalOkHttpClient
import io.norlero.pinboarddownloader.utils.HttpIdentity
import io.norlero.pinboarddownloader.utils.LocalWriter
import io.norlero.webviewengine.WebViewEngineConfig
import io.norlero.webviewengine.WebViewEngineController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val appModule = module {
    // `SupervisorJob` stops one failing child coroutine from cancelling its siblings. Because the
    // scope is a single, every consumer shares the same scope for the lifetime of the Koin
    // container.
    single<CoroutineScope> {
        CoroutineScope(
            SupervisorJob() +
                    Dispatchers.IO
        )
    } // Global coroutine scope

    single { Gson() } // Gson instance

    single {
        // `get<Context>()` and `androidContext()` resolve only if Koin was started with an Android
        // context. Without it, creating this definition throws.
        LocalWriter(get<Context>())
    }

    single { TemplatesRuntimeStore() }

    // Auth cookie store backed by SharedPreferences
    single<AuthCookieStore> {
        // The store serialises cookies with the shared `Gson` single rather than a private
        // instance.
        SharedPreferencesAuthCookieStore(androidContext(), get<Gson>())
    }

    // Cookie jar backed by the auth cookie store
    single {
        AuthCookieJar(
            get<AuthCookieStore>(),
            get<CoroutineScope>()
        )
    }

    // Auth manager: WebView sign-in and login cookie handling
    single<PinterestAuthManager> {
        PinterestAuthManagerImpl(
            androidContext(),
            get<AuthCookieStore>(),
            get<WebViewEngineController>(),
            get<HttpIdentity>(),
            get<CoroutineScope>()
        )
    }

    // Single user agent shared by the WebView engine, the network health
    // monitor and the orchestrator.
    single {
        // Changing this string changes the user agent for every consumer listed above at once.
        HttpIdentity(
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/145.0.0.0 Safari/537.36"
        )
    }

    // Network health monitor, probing robots.txt
    single {
        // The health client is the global OkHttp instance rather than one supplied by Koin. Health
        // is judged by probing the site's robots.txt with the shared user agent.
        NetworkHealthMonitor(
            context = androidContext(),
            scope = get(),
            userAgent = get<HttpIdentity>().userAgent,
            healthClient = globalOkHttpClient,
            robotsUrl = "https://www.pinterest.com/robots.txt"
        )
    }

    single {
        val userAgent = get<HttpIdentity>().userAgent
        WebViewEngineConfig(
            userAgent = userAgent,
            enableRetriesIfLoadTimeout = false,
            allowExternalSubdomainsInHistory = true,
            enableDebugLogging = false,
            degradeRecentNonContinuedTimestampsExclude = listOf("/resource/", "/_/graphql/"),
            // Logging, mutation and experiment endpoints
            degradeContinuedPathsTS = listOf(
                "(?i)/resource/[^/]*(log|logging|event|events|analytics|beacon|track|tracking)[^/]*/",
                "(?i)/resource/[^/]*(create|update|edit|delete|save|unsave|follow|unfollow|like|unlike|repin|react)[^/]*/",
                "(?i)/resource/[^/]*(experiment|experiments|settings|config)[^/]*/"
            ),
            degradeDebounceWindowMillis = 45000L,
            degradeSettleMillis = 1500L,
            degradeBlockWindowSize = 200L,
            degradeOnlyLocalResources = true,
            autoReloadPageOnForegroundAfterSeconds = 500,
            enableBlocklist = true,
            addTrackersRecommendationsToBlocklist = true,
            degradeMaxTrackedRequests = 300,
            degradeMinTrackedRequests = 50,
        )
    }

    single {
        // The untyped `get()` is resolved by the type of the constructor's parameter.
        WebViewEngineController(
            androidContext(),
            get()
        )
    }

    single { ReplayHttp(get()) }

    single { StepPolicyStore() }

    single { ForegroundTracker() }
    // The gate needs both the foreground tracker and the health monitor, so those definitions must
    // stay registered.
    single { ExecutionGate(get<ForegroundTracker>(), get<NetworkHealthMonitor>()) }

    // Extraction dispatch: both scraping strategies behind one ScrapeDispatcher.
    single { WebViewReplayScraper(get(), get(), get()) }
    single { TemplatesScraper(get(), get(), get()) }
    // The two untyped `get()` calls are resolved by parameter type. The scrapers are requested
    // explicitly by class.
    single { ScrapeDispatcher(get(), get(), get<WebViewReplayScraper>(), get<TemplatesScraper>()) }

    single {
        PinterestJobOrchestrator(
            androidContext(),
            get<CoroutineScope>(),
            get<HttpIdentity>().userAgent,
            get<WebViewEngineController>(),
            get<ReplayHttp>(),
            get<StepPolicyStore>(),
            get<TemplatesRuntimeStore>(),
            get<ExecutionGate>(),
            get<ForegroundTracker>(),
            get<ScrapeDispatcher>()
        )
    }
}

/*
 * Holds one immutable set of settings for the engine: WebView setup, request and body capture,
 * idle detection, journal and history sizes, block patterns, and request degrading. Every field
 * has a default, and since it is a data class, copy() gives a variant with only the named fields
 * changed.
 */
package io.norlero.webviewengine

/**
 * Suffixes give the units: the default maxCapturedBodyBytes is 512 * 1024 = 524,288 bytes, and the
 * defaults for defaultTimeoutMs and degradeDebounceWindowMillis are 45,000 ms, or 45 seconds. The
 * video and image block pattern lists default to DefaultBlockPatterns.video and
 * DefaultBlockPatterns.image. The four nullable fields default to null rather than to any value.
 */
data class WebViewEngineConfig(
    val userAgent: String? = null,
    val javaScriptEnabled: Boolean = true,
    val domStorageEnabled: Boolean = true,
    val acceptThirdPartyCookies: Boolean = true,
    val enableWebContentsDebugging: Boolean = false,
    val mixedContentMode: Int? = null,
    val captureRequestHeaders: Boolean = true,
    val captureRequestBody: Boolean = true,
    val addCookiesIfMissing: Boolean = true,
    val droppedRequestHeaderNamePatterns: List<String> = emptyList(),
    val requestBodyTransformerJs: String? = null,
    val maxCapturedBodyBytes: Int = 512 * 1024,
    val logBridgeFailures: Boolean = false,
    val idleIncludePatterns: List<String> = emptyList(),
    val idleExcludePatterns: List<String> = emptyList(),
    val defaultTimeoutMs: Long = 45_000L,
    val defaultNetworkIdleMs: Long = 1_000L,
    val defaultPollIntervalMs: Long = 200L,
    val journalEnabled: Boolean = true,
    val journalMaxEntries: Int = 500,
    val autoResetJsCaptureSessionOnNavigation: Boolean = true,
    val journalCompressionEnabled: Boolean = true,
    val interceptJournalMaxEntries: Int = 300,
    val urlHistoryMaxEntries: Int = 50,
    val videoBlockPatterns: List<String> = DefaultBlockPatterns.video,
    val imageBlockPatterns: List<String> = DefaultBlockPatterns.image,
    val enableRetriesIfLoadTimeout: Boolean = false,
    val allowExternalSubdomainsInHistory: Boolean = true,
    val enableDebugLogging: Boolean = false,
    // Degrading: once the page has settled, a request on degradeContinuedPathsTS gets an empty
    // answer while the page is busy with other requests (see WebViewEngine.degrades).
    val degradeRecentNonContinuedTimestampsExclude: List<String> = emptyList(),
    val degradeContinuedPathsTS: List<String> = emptyList(),
    val degradeDebounceWindowMillis: Long = 45_000L,
    val degradeSettleMillis: Long = 1_500L,
    val degradeBlockWindowSize: Long = 200L,
    val degradeOnlyLocalResources: Boolean = true,
    val autoReloadPageOnForegroundAfterSeconds: Int? = null,
    val enableBlocklist: Boolean = false,
    val addTrackersRecommendationsToBlocklist: Boolean = false,
    val degradeMaxTrackedRequests: Int = 300,
    val degradeMinTrackedRequests: Int = 50,
)

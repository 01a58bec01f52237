package io.norlero.pinboarddownloader.pinterest.orchestrator

/** How a step gets its data: template requests over OkHttp, or a WebView. */
enum class ScrapeApproach { TEMPLATES, WEBVIEW_REPLAY, WEBVIEW_MUTATION }

/*
 * Describes an HTTP request: its method, URL, optional query and form parameters, session header
 * handling and extra headers.
 */
package io.norlero.pinboarddownloader.pinterest.templates

data class TemplateRequestData(
    val method: String,
    val url: String,
    val queryParams: Map<String, String> = emptyMap(),
    val formParams: Map<String, String> = emptyMap(),
    val sessionHeaderMode: SessionHeaderMode = SessionHeaderMode.BEST_EFFORT,
    val extraHeaders: Map<String, String> = emptyMap(),
)

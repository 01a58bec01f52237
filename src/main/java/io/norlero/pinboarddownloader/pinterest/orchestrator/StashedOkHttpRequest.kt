/*
 * Pairs an OkHttp Request with an optional token key, which is null by default.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator

import okhttp3.Request

data class StashedOkHttpRequest(
    val request: Request,
    val tokenKey: String? = null,
)

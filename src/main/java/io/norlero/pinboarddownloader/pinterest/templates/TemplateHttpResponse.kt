/*
 * Holds an HTTP response's status, success flag, optional body, headers and final URL.
 */
package io.norlero.pinboarddownloader.pinterest.templates

import okhttp3.Headers
import okhttp3.HttpUrl

data class TemplateHttpResponse(
    val code: Int,
    val isSuccessful: Boolean,
    val body: String?,
    val headers: Headers,
    val finalUrl: HttpUrl,
)

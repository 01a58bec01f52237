/*
 * Turns a captured WebView request record into an OkHttp Request that can be replayed. The
 * JournalEntry overload copies its fields into a WebViewNetworkRequestStarted and delegates to
 * that type's converter, so both share one path. The converter checks its arguments, then filters
 * headers against a deny set, applies any Cookie override, and normalises the method. It then
 * picks a body and media type. Problems that come from the data, such as a dropped body or an
 * unusable URL, are logged under TAG and yield null instead of throwing.
 */
package io.norlero.webviewengine.util

import android.util.Log
import io.norlero.webviewengine.model.JournalEntry
import io.norlero.webviewengine.model.WebViewNetworkRequestStarted
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private const val TAG = "OkHttpInterop"

/**
 * Minimum-deny set: hop-by-hops / transport invariants / OkHttp auto-managed. Everything else
 * is forwarded (incl. Referer & Origin).
 */
private val MIN_DENY_HEADERS_HARD: Set<String> =
        setOf(
                "connection",
                "proxy-connection",
                "keep-alive",
                "transfer-encoding",
                "te",
                "trailer",
                "upgrade",
                "host",
                "content-length",
                "accept-encoding",
        )

/**
 * Convert a captured [JournalEntry] into an [Request]. Returns null for: bodyDropped=true or
 * non-HTTP(S) / invalid url.
 *
 * @param overrideCookieString non-null → overrides/sets Cookie header.
 * @param removeCookies implies Cookie denied.
 * @param additionalHeaderDenies extra header names to suppress (case-insensitive).
 */
fun JournalEntry.toOkHttpRequestOrNull(
        overrideCookieString: String? = null,
        removeCookies: Boolean = false,
        additionalHeaderDenies: Set<String> = emptySet(),
): Request? =
        WebViewNetworkRequestStarted(
                        id = id,
                        tsMs = tsMs,
                        type = type,
                        url = url,
                        method = method,
                        headers = headers,
                        body = body,
                        bodyDropped = bodyDropped,
                )
                .toOkHttpRequestOrNull(
                        overrideCookieString = overrideCookieString,
                        removeCookies = removeCookies,
                        additionalHeaderDenies = additionalHeaderDenies,
                )

/**
 * Headers are forwarded in captured order, minus denied names. The Cookie header is replaced last,
 * and the body is chosen from the method and the captured body text.
 */
fun WebViewNetworkRequestStarted.toOkHttpRequestOrNull(
        overrideCookieString: String? = null,
        removeCookies: Boolean = false,
        additionalHeaderDenies: Set<String> = emptySet(),
): Request? {
        // Passing both cookie options is a caller error. It throws IllegalArgumentException
        // instead of returning null.
        require(!(removeCookies && overrideCookieString != null)) {
                "Invalid args: removeCookies=true conflicts with overrideCookieString!=null"
        }

        // A dropped body cannot be reproduced, so no partial request is built.
        if (bodyDropped) {
                Log.w(
                        TAG,
                        "Cannot build OkHttp request: bodyDropped==true for $method $url",
                )
                return null
        }

        // toHttpUrlOrNull yields null for non-http(s) schemes or malformed URLs. The return inside
        // run exits the whole function.
        val httpUrl =
                url.toHttpUrlOrNull()
                        ?: run {
                                Log.w(
                                        TAG,
                                        "Cannot build OkHttp request: non-http(s) or invalid url='$url'",
                                )
                                return null
                        }

        val builder = Request.Builder().url(httpUrl)

        // The deny set is built fresh on each call. Every entry is lowercase, so lookups against
        // name.lowercase() ignore case.
        val denied = mutableSetOf<String>()
        denied.addAll(MIN_DENY_HEADERS_HARD)
        additionalHeaderDenies.forEach { denied.add(it.lowercase()) }
        if (removeCookies) {
                denied.add("cookie")
        }

        // Skip invalid HTTP-field-names — OkHttp throws IllegalArgumentException.
        headers.forEach { (name, value) ->
                try {
                        // addHeader keeps repeated names, so multi-valued captured headers stay
                        // multi-valued.
                        if (name.lowercase() !in denied) builder.addHeader(name, value)
                } catch (_: IllegalArgumentException) {
                        // Silent: other headers may be fine
                }
        }

        // header() replaces every Cookie value added above. This works whether or not Cookie was
        // denied.
        if (overrideCookieString != null) {
                builder.header("Cookie", overrideCookieString)
        }

        // Method matching ignores case and surrounding spaces, e.g. " post " becomes "POST".
        val m = method.trim().uppercase()
        val methodNoBody = m == "GET" || m == "HEAD"
        val methodRequiresBody = m == "POST" || m == "PUT" || m == "PATCH"

        // GET and HEAD never carry a body even if one was captured. Other methods, such as DELETE,
        // keep it.
        val wantsBody = body != null && !methodNoBody

        // Last-wins matching for multi-valued Content-Type.
        val contentTypeValue = headers.lastOrNull { it.first.equals("Content-Type", true) }?.second
        // Media type precedence: a non-blank captured Content-Type comes first, then a
        // form-encoded guess, then JSON. For example, "a=1&b=2" with no Content-Type is sent as
        // form data. An unparsable header still sends the body, with a null type.
        val mediaType =
                if (wantsBody && !contentTypeValue.isNullOrBlank()) {
                        contentTypeValue.toMediaTypeOrNull().also {
                                if (it == null) {
                                        Log.i(
                                                TAG,
                                                "Unparsable Content-Type='$contentTypeValue' for $m $url (sending body with null media type)",
                                        )
                                }
                        }
                } else if (wantsBody && isLikelyFormEncoded(body!!)) {
                        "application/x-www-form-urlencoded; charset=utf-8".toMediaTypeOrNull()
                } else if (wantsBody) {
                        "application/json; charset=utf-8".toMediaTypeOrNull()
                } else null

        // OkHttp rejects POST, PUT or PATCH without a body, so an empty one is supplied when
        // nothing was captured.
        val bodyObj =
                if (wantsBody) body!!.toRequestBody(mediaType)
                else if (methodRequiresBody) "".toRequestBody(null) else null

        builder.method(m, bodyObj)

        return builder.build()
}

/**
 * Guesses form encoding from the body text. Bodies starting with { or [ (after trimming) count as
 * JSON-like and return false.
 */
private fun isLikelyFormEncoded(text: String): Boolean {
        val trimmed = text.trim()
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) return false
        if ('=' !in text) return false
        val parts = text.split('&')
        if (parts.isEmpty()) return false
        // One '=' segment is enough, e.g. "a&b=c" returns true.
        return parts.any { '=' in it }
}

/*
 * Turns a TemplateRequestData into an OkHttp request and runs it on the IO dispatcher through the
 * shared global client. buildRequest sets the URL with its query, the headers and the method with
 * its form body. execute calls buildRequest, runs the call under a time limit tied to the caller's
 * job, and copies the response into a TemplateHttpResponse. Stored cookies and the csrf token are
 * read from the AuthCookieStore each time a request is built.
 */
package io.norlero.pinboarddownloader.pinterest.templates

import io.norlero.pinboarddownloader.auth.AuthCookieStore
import io.norlero.pinboarddownloader.utils.globalOkHttpClient
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.koin.java.KoinJavaComponent

/** Builds and executes template requests while reusing the global HTTP client. */
class TemplateSession(
    private val userAgent: String,
) {
    private val client: OkHttpClient = globalOkHttpClient

    /** Builds a fully-formed template request including headers, query params, method, and body. */
    fun buildRequest(
        requestData: TemplateRequestData,
        pwsHandler: String? = null,
    ): Request {
        // A URL that OkHttp cannot parse, such as one without a scheme, throws instead of falling
        // back.
        val baseUrl = requestData.url.toHttpUrlOrNull() ?: throw IllegalArgumentException("Malformed template request URL: ${requestData.url}")
        val urlBuilder = baseUrl.newBuilder()
        // addQueryParameter appends, so a query already in the URL stays and a repeated key is
        // sent twice.
        requestData.queryParams.forEach { (key, value) ->
            urlBuilder.addQueryParameter(key, value)
        }
        val finalUrl = urlBuilder.build()
        val builder =
            Request.Builder()
                .url(finalUrl)
                .header("User-Agent", userAgent)
                .header("Accept", "application/json, text/javascript, */*; q=0.01")

        if (finalUrl.host.contains("pinterest", ignoreCase = true)) {
            val origin = "${finalUrl.scheme}://${finalUrl.host}"
            builder.header("Origin", origin)
            builder.header("Referer", "$origin/")
        }

        if (!pwsHandler.isNullOrBlank()) {
            builder.header("x-pinterest-pws-handler", pwsHandler)
        }
        // The stored session cookies and csrf token go along when there are any.
        if (requestData.sessionHeaderMode == SessionHeaderMode.BEST_EFFORT) {
            currentCookieHeaderOrNull()?.let { builder.header("Cookie", it) }
            currentCsrfTokenOrNull()?.let { builder.header("X-CSRFToken", it) }
        }
        // Extra headers are applied last and header() replaces any value already set, so they can
        // override User-Agent, Cookie or the csrf token.
        requestData.extraHeaders.forEach { (key, value) ->
            builder.header(key, value)
        }

        // The method is trimmed and upper-cased, so " post" is accepted. formParams are only sent
        // for POST and PUT and are ignored for GET and HEAD.
        when (requestData.method.trim().uppercase()) {
            "GET" -> builder.get()
            "POST" -> {
                val body = FormBody.Builder()
                requestData.formParams.forEach { (key, value) ->
                    body.add(key, value)
                }
                builder.post(body.build())
            }
            "PUT" -> {
                val body = FormBody.Builder()
                requestData.formParams.forEach { (key, value) ->
                    body.add(key, value)
                }
                builder.put(body.build())
            }
            "HEAD" -> builder.head()
            else -> throw IllegalArgumentException("Unsupported template request method: ${requestData.method}")
        }

        return builder.build()
    }

    /** Returns the stored cookies as a Cookie header value, or null when none are stored. */
    fun currentCookieHeaderOrNull(): String? {
        // The store is fetched from Koin on every call, so each request sees the cookies stored at
        // that moment.
        val cookieStore = KoinJavaComponent.get<AuthCookieStore>(AuthCookieStore::class.java)
        val cookies = cookieStore.flow.value
        if (cookies.isEmpty()) return null
        // For stored cookies a=1 and b=2 this gives "a=1; b=2". Values are joined as stored,
        // without encoding.
        return cookies.entries.joinToString("; ") { (k, v) -> "$k=$v" }
    }

    /** Returns the stored csrftoken cookie value, when available. */
    fun currentCsrfTokenOrNull(): String? {
        val cookieStore = KoinJavaComponent.get<AuthCookieStore>(AuthCookieStore::class.java)
        return cookieStore.flow.value["csrftoken"]
    }

    /** Executes a single template request with a per-call timeout, cancelling the call when the caller is cancelled. */
    suspend fun execute(
        requestData: TemplateRequestData,
        pwsHandler: String? = null,
        timeoutPerTryMs: Long = 15_000L,
    ): TemplateHttpResponse =
        withContext(Dispatchers.IO) {
            val request = buildRequest(requestData, pwsHandler)
            val call = client.newCall(request)
            // The call timeout covers the whole call, including reading the body, and applies to
            // this call only.
            call.timeout().timeout(timeoutPerTryMs, TimeUnit.MILLISECONDS)
            val parentJob = coroutineContext[Job]
            // If the surrounding job is cancelled, the blocking execute is cancelled with it and
            // throws instead of waiting out the timeout.
            val registration =
                parentJob?.invokeOnCompletion { cause ->
                    if (cause is CancellationException) {
                        call.cancel()
                    }
                }

            try {
                call.execute().use { response ->
                    TemplateHttpResponse(
                        code = response.code,
                        isSuccessful = response.isSuccessful,
                        body = runCatching { response.body?.string() }.getOrNull(),
                        headers = response.headers,
                        finalUrl = response.request.url,
                    )
                }
            } finally {
                // The handler is removed once the call ends, so a later completion of the job does
                // not touch the finished call.
                registration?.dispose()
            }
        }
}

/*
 * Sends OkHttp requests with bounded retries, a timeout on each try and coroutine cancellation,
 * and returns a snapshot of status, body and headers. The shared client uses no cookie jar. Its
 * first interceptor sets the configured User-Agent. For hosts with a "pinterest" label, it also
 * fills in missing Origin, Referer and x-csrftoken headers, taking the token from the request's
 * own Cookie header. StandInRouting is added after that interceptor, so it sees the rewritten
 * request.
 */
package io.norlero.pinboarddownloader.pinterest.utils

import io.norlero.webviewengine.WebViewEngineConfig
import io.norlero.pinboarddownloader.utils.StandInRouting

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.CookieJar
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

class ReplayHttp(private val engineConfig: WebViewEngineConfig) {
    /**
     * The body is read fully inside the use block, so the snapshot outlives the closed response; a
     * failed read leaves body null.
     */
    data class ReplayResponse(
        val code: Int,
        val isSuccessful: Boolean,
        val body: String?,
        val headers: Headers
    )

    val client: OkHttpClient = buildReplayClient(engineConfig)


    suspend fun execute(
        request: Request,
        retries: Int = 2,
        timeoutPerTryMs: Long = 15_000L,
        delayBetweenRetriesMs: Long = 200L
    ): ReplayResponse? {
        var last: ReplayResponse? = null

        /**
         * At least one attempt runs even when retries is zero or negative, and the loop returns
         * early on the first successful response.
         */
        repeat(retries.coerceAtLeast(1)) { attempt ->
            try {
                last = withContext(Dispatchers.IO) {
                    val call = client.newCall(request)
                    call.timeout().timeout(timeoutPerTryMs, TimeUnit.MILLISECONDS)

                    val job = coroutineContext[Job]
                    // Cancelling the coroutine cancels the blocking OkHttp call. The handle is
                    // disposed in finally so it does not outlive this attempt.
                    val handle = job?.invokeOnCompletion { cause ->
                        if (cause is CancellationException) call.cancel()
                    }

                    try {
                        call.execute().use { resp ->
                            ReplayResponse(
                                code = resp.code,
                                isSuccessful = resp.isSuccessful,
                                body = runCatching { resp.body?.string() }.getOrNull(),
                                headers = resp.headers
                            )
                        }
                    } finally {
                        handle?.dispose()
                    }
                }
                // A non-success response is kept in last and retried. An exception leaves last as
                // it was, so the most recent response received is returned, or null if none
                // arrived.
                if (last?.isSuccessful == true) return last
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not swallowed as a retryable failure.
                throw e
            } catch (ignored: Exception) {

            }


            // There is no delay after the final attempt; with retries = 2, only attempt 0 is
            // followed by a delay, and with retries <= 0 none is.
            if (attempt < retries - 1) {
                delay(delayBetweenRetriesMs.coerceAtLeast(0L))
            }
        }

        return last
    }

    companion object {
        private fun buildReplayClient(config: WebViewEngineConfig): OkHttpClient {
            val ua = config.userAgent

            return OkHttpClient.Builder()
                .cookieJar(CookieJar.NO_COOKIES)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(Interceptor { chain ->
                    val req = chain.request()
                    val b = req.newBuilder()

                    if (!ua.isNullOrBlank()) {
                        b.header("User-Agent", ua)
                    }

                    if (isPinterestHost(req.url.host)) {
                        val domain = "${req.url.scheme}://${req.url.host}"

                        if (req.header("Origin").isNullOrBlank()) {
                            b.header("Origin", domain)
                        }
                        if (req.header("Referer").isNullOrBlank()) {
                            b.header("Referer", "$domain/")
                        }

                        // For the Cookie header "a=1; csrftoken=xyz" this yields "xyz", which is
                        // set only if the request has no x-csrftoken already.
                        val csrf = extractCsrfFromCookies(req.header("Cookie"))
                        if (!csrf.isNullOrBlank()) {
                            if (req.header("x-csrftoken").isNullOrBlank()) {
                                b.header("x-csrftoken", csrf)
                            }
                        }
                    }

                    chain.proceed(b.build())
                })
                .addInterceptor(StandInRouting)
                .build()
        }


        private fun isPinterestHost(host: String): Boolean {
            val h = host.lowercase().split('.').filter { it.isNotBlank() }
            return h.any { part -> part == "pinterest" }
        }

        private fun extractCsrfFromCookies(cookies: String?): String? {
            if (cookies.isNullOrBlank()) return null

            // "key=value; key2=value2"
            cookies.split(';').forEach { part ->
                val kv = part.trim().split('=', limit = 2)
                // The name is compared case-insensitively, the first match wins, and the value is
                // everything after the first '='.
                if (kv.size == 2 && kv[0].equals("csrftoken", ignoreCase = true)) {
                    return kv[1]
                }
            }
            return null
        }
    }
}

package io.norlero.pinboarddownloader.downloading_engine

import android.content.Context
import android.os.Build
import io.norlero.NetworkHealthMonitor
import io.norlero.pinboarddownloader.utils.sout
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import okhttp3.Call
import okhttp3.CookieJar
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.sink
import okio.source

/**
 * Main download engine responsible for executing media download requests.
 *
 * It supports:
 * - Direct media downloads
 * - HLS (M3U8) downloads
 * - Network-aware retries
 * - Progress and stall reporting
 * - Safe cancellation and resource cleanup
 */
class DownloadEngine(
    private val context: Context,
    okHttpClient: OkHttpClient,
    private val headersProvider: HeadersProvider = DefaultHeadersProvider(emptyMap()),
    internal val config: DownloadConfig = DownloadConfig(),
    private val network: NetworkHealthMonitor? = null,
) {

    private val client = okHttpClient.newBuilder().apply {
        connectTimeout(config.connectTimeoutMs, TimeUnit.MILLISECONDS)
        readTimeout(config.readTimeoutMs, TimeUnit.MILLISECONDS)
        writeTimeout(config.readTimeoutMs, TimeUnit.MILLISECONDS)

        // Cookie policy
        if (!config.enableCookies) {
            cookieJar(CookieJar.NO_COOKIES)

            // Strips cookie headers at the network level
            addNetworkInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response =
                    chain.proceed(chain.request().newBuilder().removeHeader("Cookie").build())
                        .newBuilder()
                        .removeHeader("Set-Cookie")
                        .build()
            })
        }
    }.build()

    /**
     * Tracks currently active HTTP calls.
     * Used to forcefully cancel network operations
     * during engine cancellation or shutdown.
     */
    private val activeCalls = Collections.synchronizedSet(mutableSetOf<Call>())

    /**
     * Waits until network becomes healthy if a monitor is provided.
     * No-op if network monitoring is disabled.
     */
    private suspend fun awaitNetworkIfNeeded() {
        network?.awaitHealthy()
    }

    /**
     * Executes a single download request with:
     * - Per-item timeout
     * - Automatic retries
     * - Network-aware failure handling
     */
    internal suspend fun downloadOneWithRetry(
        req: DownloadRequest,
        emit: suspend (DownloadEvent) -> Unit
    ): DownloadResult {
        var attempt = 0

        while (true) {
            // Ensure network is available before starting or retrying
            awaitNetworkIfNeeded()

            try {
                return withTimeout(config.itemTimeoutMs) {
                    when (resolveKind(req)) {
                        SourceKind.M3U8 -> handleM3U8(req, emit)
                        SourceKind.Direct, SourceKind.Auto -> handleDirect(req, emit)
                    }
                }
            } catch (e: Throwable) {
                // Never swallow coroutine cancellation
                if (e is CancellationException && e !is TimeoutCancellationException) {
                    throw e
                }

                // If network is currently unhealthy, wait and retry forever
                if (network != null && !network.isHealthy.value) {
                    sout("DownloadEngine: failed while offline -> wait + retry (url=${req.url.take(80)})")
                    awaitNetworkIfNeeded()
                    continue
                }

                // Non-retryable errors are rethrown immediately
                if (!isRetryableError(e)) throw e

                // If network seems healthy but failed with IO issues, report possible network instability
                if (network != null && network.isHealthy.value) {
                    // HttpStatusException is an IOException, so it must be matched first.
                    // Otherwise server replies such as 503 would be reported as network trouble.
                    when (e) {
                        is HttpStatusException -> Unit
                        is TimeoutCancellationException, is IOException -> {
                            // Reporting is best-effort, and a failure here must not replace the
                            // original error e.
                            runCatching { network?.reportSuspectedNetworkIssue() }
                        }
                    }
                }

                // attempt counts retries already made, so the request runs at most
                // retriesWhenHealthy + 1 times in total; with 0 the first failure is rethrown.
                val next = attempt + 1
                if (next > config.retriesWhenHealthy) throw e

                // Exponential backoff with jitter
                val base = config.retryBackoffBaseMs * (1 shl minOf(attempt, 6))
                val jitter = Random.nextLong(0, 250)
                val waitMs = (base + jitter).coerceAtMost(15_000)

                sout("DownloadEngine: retrying ($next/${config.retriesWhenHealthy}) in ${waitMs}ms (url=${req.url.take(80)}) err=${e::class.simpleName}")
                delay(waitMs)
                attempt = next
            }
        }
    }

    /**
     * Handles direct media downloads (images/videos).
     * Writes data either to MediaStore (Android 10+) or to a file on older versions.
     */
    private suspend fun handleDirect(
        req: DownloadRequest,
        emit: suspend (DownloadEvent) -> Unit
    ): DownloadResult = withContext(Dispatchers.IO) {
        val headers = headersProvider.headersFor(req.url, req)
        val httpReq = Request.Builder()
            .url(req.url)
            .apply { headers.forEach { (k, v) -> header(k, v) } }
            .build()

        val call = client.newCall(httpReq).apply {
            timeout().timeout(config.perCallTimeoutMs, TimeUnit.MILLISECONDS)
        }
        // Registered so cancel() can abort this blocking call from another thread; the finally
        // below removes it, so the set holds only calls still in flight.
        activeCalls += call

        try {
            call.execute().use { resp ->
                if (!resp.isSuccessful) throw HttpStatusException(resp.code, req.url)
                val body = resp.body ?: throw IOException("Empty body for ${req.url}")

                val rawMime = body.contentType()?.toString()
                // -1 marks an unknown length; emitDirectProgress reports it as a null total.
                val total = body.contentLength().takeIf { it >= 0L } ?: -1L
                val derived = req.url.extractFileNameAndExtFromUrl().first
                // Name falls back from the caller's suggestion to the URL-derived name, then to
                // "file".
                val base = sanitizeFileName(req.suggestedFileNameNoExt ?: derived ?: "file")

                val (ensuredExt, ensuredMime) = deriveExtAndMime(
                    url = req.url,
                    contentType = rawMime,
                    explicitExt = req.explicitExt
                )

                val name = "$base.$ensuredExt"

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val uri = MediaStoreWriter.openPendingUri(
                        context, name, ensuredMime,
                        relativeRoot = config.mediaStoreRelativeRoot,
                        relativePath = req.relativePath
                    )
                    // Any failure during the copy, cancellation included, deletes the pending
                    // entry before rethrowing. This avoids leaving a half-written MediaStore item.
                    try {
                        val sink = MediaStoreWriter.openSink(context, uri)
                        val written = body.source().use { src ->
                            copyWithProgress(
                                src, sink,
                                bufferSize = config.bufferSizeBytes,
                                stallTimeoutMs = config.stallTimeoutMs,
                                report = { copied ->
                                    ensureActive()
                                    emitDirectProgress(req, copied, total, emit)
                                }
                            )
                        }
                        // The item is published only after the full body has been copied.
                        MediaStoreWriter.finalizePending(context, uri)
                        DownloadResult(req, true, uri, null, written, ensuredMime, name, null)
                    } catch (e: Exception) {
                        runCatching { MediaStoreWriter.deleteUri(context, uri) }
                        throw e
                    }
                } else {
                    val file = MediaStoreWriter.openFileBelow29(
                        relativeRoot = config.mediaStoreRelativeRoot,
                        relativePath = req.relativePath,
                        displayName = name
                    )
                    val written = FileOutputStream(file).use { fos ->
                        val sink = fos.sink()
                        body.source().use { src ->
                            copyWithProgress(
                                src, sink,
                                bufferSize = config.bufferSizeBytes,
                                stallTimeoutMs = config.stallTimeoutMs,
                                report = { copied ->
                                    ensureActive()
                                    emitDirectProgress(req, copied, total, emit)
                                }
                            )
                        }
                    }
                    DownloadResult(req, true, null, file, written, ensuredMime, name, null)
                }
            }
        } finally {
            activeCalls.remove(call)
        }
    }

    /**
     * Handles HLS (M3U8) downloads by resolving, muxing to a temporary MP4,
     * and then copying it to final storage.
     */
    private suspend fun handleM3U8(
        req: DownloadRequest,
        emit: suspend (DownloadEvent) -> Unit
    ): DownloadResult = withContext(Dispatchers.IO) {
        val reqHeaders = headersProvider.headersFor(req.url, req)
        // A null result becomes an IOException, which isRetryableError treats as retryable.
        val temp = M3U8Support.resolveAndMuxToCache(
            context = context,
            client = client,
            masterUrl = req.url,
            preferredHeight = req.m3u8MaxHeight,
            headers = reqHeaders,
            config = config
        ) ?: throw IOException("Failed to resolve/mux M3U8 for ${req.url}")

        // The finally below deletes the temp file on success and on failure, so each retry muxes
        // afresh.
        try {
            val base = sanitizeFileName(req.suggestedFileNameNoExt ?: temp.nameWithoutExtension)
            val name = "$base.mp4"
            // The temp file is complete on disk, so this total is always known, unlike the direct
            // path.
            val total = temp.length()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val uri = MediaStoreWriter.openPendingUri(
                    context, name, "video/mp4",
                    relativeRoot = config.mediaStoreRelativeRoot,
                    relativePath = req.relativePath
                )
                try {
                    val sink = MediaStoreWriter.openSink(context, uri)
                    val written = temp.source().use { src ->
                        copyWithProgress(
                                src, sink,
                                bufferSize = config.bufferSizeBytes,
                                stallTimeoutMs = config.stallTimeoutMs,
                                report = { copied ->
                                    ensureActive()
                                    emitM3u8Progress(req, total, copied, emit)
                                }
                        )
                    }
                    MediaStoreWriter.finalizePending(context, uri)
                    DownloadResult(req, true, uri, null, written, "video/mp4", name, null)
                } catch (e: Exception) {
                    runCatching { MediaStoreWriter.deleteUri(context, uri) }
                    throw e
                }
            } else {
                val out = MediaStoreWriter.openFileBelow29(
                    relativeRoot = config.mediaStoreRelativeRoot,
                    relativePath = req.relativePath,
                    displayName = name
                )
                val written = FileOutputStream(out).use { fos ->
                    val sink = fos.sink()
                    temp.source().use { src ->
                        copyWithProgress(
                                src, sink,
                                bufferSize = config.bufferSizeBytes,
                                stallTimeoutMs = config.stallTimeoutMs,
                                report = { copied ->
                                    ensureActive()
                                    emitM3u8Progress(req, total, copied, emit)
                                }
                        )
                    }
                }
                DownloadResult(req, true, null, out, written, "video/mp4", name, null)
            }
        } finally {
            // Temporary cache file is always removed
            runCatching { temp.delete() }
        }
    }

    /**
     * Internal marker exception for non-success HTTP responses.
     */
    private class HttpStatusException(val code: Int, val url: String) :
        IOException("HTTP $code for $url")

    /**
     * Determines if an error should be retried.
     * Retryable cases are tightly scoped and explicit.
     */
    private fun isRetryableError(e: Throwable): Boolean =
        when (e) {
            is HttpStatusException ->
                e.code == 429 || e.code in 500..599

            is TimeoutCancellationException -> true

            // Network-related IO issues (DNS failures, connection resets, etc.)
            is IOException -> true

            else -> false
        }


    private fun resolveKind(req: DownloadRequest): SourceKind {
        if (req.kind != SourceKind.Auto) {
            return req.kind
        }
        val lower = req.url.lowercase()
        return if (
            ".m3u8" in lower ||
            "m3u8?" in lower ||
            lower.endsWith("m3u8")
        ) {
            SourceKind.M3U8
        } else {
            SourceKind.Direct
        }
    }


    /**
     * Thread-safe cancellation of the entire engine:
     * - Cancels all in-flight HTTP calls
     * - Clears dispatcher queue
     */
    fun cancel() {
        // Cancel active calls first
        synchronized(activeCalls) {
            // Iterating a synchronizedSet requires holding its lock; otherwise a worker adding or
            // removing a call could break the iteration.
            activeCalls.forEach { runCatching { it.cancel() } }
            activeCalls.clear()
        }

        // Clear OkHttp dispatcher (best-effort)
        runCatching { client.dispatcher.cancelAll() }
    }

    /**
     * Starts downloading a list of [DownloadRequest]s and exposes progress as a [Flow] of [DownloadEvent].
     */
    fun download(requests: List<DownloadRequest>): Flow<DownloadEvent> = channelFlow {
        // The list's size is known, so queue progress carries it as the total.
        downloadProducer(requests, this@DownloadEngine)
    }

    /**
     * Starts downloading requests provided via a [Flow] (streaming mode).
     *
     * - Uses a bounded [Channel] for backpressure
     * - Drains until producer finishes and workers complete
     * - Emits aggregated queue progress events
     */
    fun download(requests: Flow<DownloadRequest>): Flow<DownloadEvent> = channelFlow {
        // Bounded channel provides backpressure: producer suspends when buffer is full
        val inbox = Channel<DownloadRequest>(capacity = config.maxConcurrency * 64)
        // These counters are shared by all workers; completed counts both successes and items that
        // ended by throwing.
        val completed = AtomicInteger()
        val total = AtomicReference<Int?>()
        val inFlight = AtomicInteger()

        sout("DownloadEngine.download(flow): start concurrency=${config.maxConcurrency}")

        // Start producer + workers in child coroutines so we can join them deterministically
        val producerJob = launch(Dispatchers.IO) {
            // The channel is closed in finally even if the source flow fails, so the workers' for
            // loops end instead of waiting forever.
            try {
                enqueueRequests(requests, inbox)
            } finally {
                inbox.close()
            }
        }

        // Exactly config.maxConcurrency workers run, so at most that many downloads run at once. The
        // channel holds up to concurrency * 64 waiting requests; with concurrency 4 that is 256.
        val workerJobs = List(config.maxConcurrency) {
            // Workers pull from the channel and emit progress/results back to the flow; an item
            // whose retries run out is reported as ItemFailed and the worker moves on.
            launch(Dispatchers.IO) {
                DownloadQueueWorker(inbox, inFlight, this@channelFlow, completed, total, this@DownloadEngine).run(this)
            }
        }

        // Wait until producer finishes and all workers drain the channel.
        producerJob.join()

        sout("DownloadEngine.download(flow): joining workers (${workerJobs.size})...")
        workerJobs.forEach { it.join() }

        sout("DownloadEngine.download(flow): workers joined completed=${completed.get()} total=${total.get() ?: -1} inProgress=${inFlight.get()}")

        // Final aggregate event after queue is fully drained
        runCatching {
            send(
                DownloadEvent.QueueProgress(
                    completed.get(),
                    total.get(),
                    inFlight.get()
                )
            )
        }
    }

}

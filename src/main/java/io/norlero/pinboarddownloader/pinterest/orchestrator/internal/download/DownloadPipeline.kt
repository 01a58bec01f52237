/*
 * Feeds download requests through a bounded channel into a DownloadEngine and tracks queued,
 * completed and failed totals in atomic counters mirrored to a StateFlow. Producers call emit or
 * emitWithQueuedCount, which wait on the ExecutionGate before sending. startCollecting drains the
 * channel, so sends suspend once the buffer fills until it runs. Each engine event updates the
 * counters and reaches the caller's callback with a fresh snapshot. The constructor is private, so
 * createStandard builds every instance.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.download

import android.content.Context

import io.norlero.NetworkHealthMonitor
import io.norlero.pinboarddownloader.downloading_engine.DefaultHeadersProvider
import io.norlero.pinboarddownloader.downloading_engine.DownloadConfig
import io.norlero.pinboarddownloader.downloading_engine.DownloadEngine
import io.norlero.pinboarddownloader.downloading_engine.DownloadEvent
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.utils.globalOkHttpClient
import io.norlero.pinboarddownloader.utils.HttpIdentity

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.koin.java.KoinJavaComponent

internal class DownloadPipeline private constructor(
    private val scope: CoroutineScope,
    private val gate: ExecutionGate,
    val engine: DownloadEngine,
    val channel: Channel<DownloadRequest>,
    private val queuedTotal: AtomicInteger,
    private val completed: AtomicInteger,
    private val failed: AtomicInteger
) {
    /**
     * Seeded from the atomics at construction, so an instance from createStandard starts at zero
     * queued, zero completed and zero failed.
     */
    private val _counters = MutableStateFlow(snapshot())
    val counters: StateFlow<DownloadCountersSnapshot> = _counters.asStateFlow()

    /**
     * Suspends first on the gate and then on send while the buffer is full. If cancelled during
     * either wait, the request is neither sent nor counted.
     */
    suspend fun emit(requiresForeground: Boolean, req: DownloadRequest) {
        gate.awaitCanRun(requiresForeground)
        channel.send(req)
        // Once sent, the request is counted even if the caller gets cancelled.
        withContext(NonCancellable) {
            queuedTotal.incrementAndGet()
            refreshCounters()
        }
    }

    /**
     * Does the same as emit but passes the caller the queued total after its own increment. For
     * example, the third request sent gets 3. The callback also runs under NonCancellable.
     */
    suspend fun emitWithQueuedCount(
        requiresForeground: Boolean,
        req: DownloadRequest,
        onQueuedCount: (Int) -> Unit
    ) {
        gate.awaitCanRun(requiresForeground)
        channel.send(req)
        withContext(NonCancellable) {
            val queued = queuedTotal.incrementAndGet()
            refreshCounters()
            onQueuedCount(queued)
        }
    }

    fun snapshot(): DownloadCountersSnapshot =
        DownloadCountersSnapshot(
            queuedTotal.get(),
            completed.get(),
            failed.get()
        )

    /**
     * Returns the value it publishes, so a caller can use exactly what the StateFlow now holds.
     */
    fun refreshCounters(): DownloadCountersSnapshot {
        val next = snapshot()
        _counters.value = next
        return next
    }

    /**
     * The counters are bumped before onEvent runs, so the snapshot passed with a completion or
     * failure already includes it. Other events leave the totals unchanged but still refresh and
     * are forwarded.
     */
    fun startCollecting(onEvent: (DownloadEvent, DownloadCountersSnapshot) -> Unit): Job {
        return scope.launch(Dispatchers.IO) {
            engine.download(channel.receiveAsFlow()).collect { event ->
                when (event) {
                    is DownloadEvent.ItemCompleted -> completed.incrementAndGet()
                    is DownloadEvent.ItemFailed -> failed.incrementAndGet()
                    else -> Unit
                }
                val snapshot = refreshCounters()
                onEvent(event, snapshot)
            }
        }
    }

    companion object {
        /**
         * With the default capacity, up to 100 requests wait in the channel before emit suspends.
         */
        fun createStandard(
            appContext: Context,
            scope: CoroutineScope,
            gate: ExecutionGate,
            channelCapacity: Int = 100
        ): DownloadPipeline {
            val identity = KoinJavaComponent.get<HttpIdentity>(HttpIdentity::class.java)
            val monitor = KoinJavaComponent.get<NetworkHealthMonitor>(NetworkHealthMonitor::class.java)
            val headerProvider = DefaultHeadersProvider(
                mapOf(
                    "User-Agent" to identity.userAgent,
                    "Referer" to "https://www.pinterest.com/"
                )
            )
            val downloadEngine = DownloadEngine(
                appContext,
                globalOkHttpClient,
                headerProvider,
                DownloadConfig(
                    maxConcurrency = 5,
                    baseInitialDelayMs = 7000L,
                    enableAdaptiveParallelTuning = false
                ),
                monitor
            )

            // All three counters start at zero, and the channel uses the requested capacity.
            return DownloadPipeline(
                scope = scope,
                gate = gate,
                engine = downloadEngine,
                channel = Channel(capacity = channelCapacity),
                queuedTotal = AtomicInteger(0),
                completed = AtomicInteger(0),
                failed = AtomicInteger(0)
            )
        }
    }
}

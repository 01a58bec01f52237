package io.norlero.pinboarddownloader.downloading_engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.ensureActive
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Drains a channel of DownloadRequest one at a time, downloads each through
 * DownloadEngine.downloadOneWithRetry and turns the outcome into DownloadEvent messages on
 * producer. The completed, inProgress and total counters are passed in, so the caller and any
 * other holder read the same counts that each QueueProgress event reports. For each item the order
 * is ItemStarted, progress, the engine's own events, then ItemCompleted or ItemFailed, then
 * progress again. Only the sends for item progress are left unwrapped, so a failing send there
 * ends that download as a failure.
 */
internal class DownloadQueueWorker(
    private val queue: Channel<DownloadRequest>,
    private val inProgress: AtomicInteger,
    private val producer: ProducerScope<DownloadEvent>,
    private val completed: AtomicInteger,
    private val total: AtomicReference<Int?>,
    private val engine: DownloadEngine
) {
    /**
     * Returns once the channel is closed and emptied; scope is only checked for cancellation
     * during item progress.
     */
    suspend fun run(scope: CoroutineScope) {
        // Requests are handled one at a time, and the loop ends only once the queue is closed and
        // empty.
        for (request in queue) {
            // Each send is wrapped so that a closed or failing event channel never stops the queue
            // from draining.
            runCatching { producer.send(DownloadEvent.ItemStarted(request)) }
            // Incremented before the progress event so the reported count includes this item.
            inProgress.incrementAndGet()
            // With total 2 and nothing finished, the first item yields QueueProgress(0, 2, 1).
            runCatching {
                producer.send(
                    DownloadEvent.QueueProgress(completed.get(), total.get(), inProgress.get()),
                )
            }

            // A cancelled scope stops the download at its next progress report.
            val itemProgress: suspend (DownloadEvent) -> Unit = { event ->
                scope.ensureActive()
                producer.send(event)
            }

            // runCatching also captures CancellationException, so a cancelled download is reported
            // as ItemFailed and the loop moves on to the next request.
            val attempt = runCatching { engine.downloadOneWithRetry(request, itemProgress) }
            val exception = attempt.exceptionOrNull()
            if (exception == null) {
                // This cannot throw, because the attempt succeeded.
                val result = attempt.getOrThrow()
                // completed rises before inProgress falls, so the next event reads (1, 2, 0) in
                // the example above.
                completed.incrementAndGet()
                inProgress.decrementAndGet()
                runCatching { producer.send(DownloadEvent.ItemCompleted(result)) }
                runCatching {
                    producer.send(
                        DownloadEvent.QueueProgress(
                            completed.get(),
                            total.get(),
                            inProgress.get(),
                        ),
                    )
                }
            } else {
                // Failures count toward completed too, so completed is the number of finished
                // items, whether they succeeded or not.
                completed.incrementAndGet()
                // A failed second item likewise ends at (2, 2, 0).
                inProgress.decrementAndGet()
                runCatching {
                    producer.send(
                        DownloadEvent.ItemFailed(
                            DownloadResult(
                                request = request,
                                success = false,
                                error = exception,
                            ),
                        ),
                    )
                }
                runCatching {
                    producer.send(
                        DownloadEvent.QueueProgress(
                            completed.get(),
                            total.get(),
                            inProgress.get(),
                        ),
                    )
                }
            }
        }
    }
}

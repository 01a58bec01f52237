/*
 * Runs a loop that turns each queued download request into a series of events on the producer.
 * Counters live in atomics shared with the caller, and each snapshot reads them one at a time.
 */
package io.norlero.pinboarddownloader.downloading_engine

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.ensureActive

// Drains the queue, downloading each request and reporting start, progress and outcome.
// Send failures are swallowed so one failed event never stops the worker.
internal suspend fun DownloadEngine.processDownloadQueue(
    queue: Channel<DownloadRequest>,
    inProgress: AtomicInteger,
    producer: ProducerScope<DownloadEvent>,
    completed: AtomicInteger,
    total: Int,
    scope: CoroutineScope
) {
    // The loop takes requests until the channel is closed and empty, or until receiving is
    // cancelled.
    for (request in queue) {
        runCatching { producer.send(DownloadEvent.ItemStarted(request)) }
        // The count rises before the first snapshot, so that snapshot includes this request. With
        // nothing else running, it reports inProgress 1.
        inProgress.incrementAndGet()
        runCatching {
            producer.send(
                DownloadEvent.QueueProgress(
                    completed = completed.get(),
                    total = total,
                    inProgress = inProgress.get(),
                )
            )
        }

        // Success and failure both advance completed, so completed reaches total once every request
        // ends, whatever its outcome.
        runCatching {
            downloadOneWithRetry(request) { progress ->
                scope.ensureActive()
                producer.send(progress)
            }
        }
            .onSuccess { result ->
                completed.incrementAndGet()
                inProgress.decrementAndGet()
                runCatching { producer.send(DownloadEvent.ItemCompleted(result)) }
            }
            .onFailure { error ->
                completed.incrementAndGet()
                inProgress.decrementAndGet()
                runCatching {
                    val failed = DownloadResult(
                        request = request,
                        success = false,
                        error = error,
                    )
                    producer.send(DownloadEvent.ItemFailed(failed))
                }
            }

        // This snapshot comes after the counters move. For example, with total 3 and one request
        // finished, it reports completed 1 and inProgress 0.
        runCatching {
            producer.send(
                DownloadEvent.QueueProgress(
                    completed = completed.get(),
                    total = total,
                    inProgress = inProgress.get(),
                )
            )
        }
    }
}

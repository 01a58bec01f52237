/*
 * Distributes a list of download requests over a fixed pool of coroutines through one bounded
 * channel, and reports progress as events on the surrounding producer. One IO coroutine fills the
 * queue and then closes it. maxConcurrency worker coroutines each pass the queue to
 * processDownloadQueue, along with the shared completed and inProgress counters. Once the filler
 * and all workers have joined, a final QueueProgress snapshot is sent.
 */
package io.norlero.pinboarddownloader.downloading_engine

import io.norlero.pinboarddownloader.utils.sout
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow

internal suspend fun ProducerScope<DownloadEvent>.downloadProducer(
    requests: List<DownloadRequest>,
    engine: DownloadEngine,
) {
    val total = requests.size
    // The buffer grows with concurrency, for example 4 workers give 256 slots; send suspends when
    // it is full, which throttles the filler.
    val queue = Channel<DownloadRequest>(capacity = engine.config.maxConcurrency * 64)
    // Counters shared with and updated by the workers
    val completed = AtomicInteger()
    val inProgress = AtomicInteger()

    sout("DownloadEngine.download(list): start total=$total concurrency=${engine.config.maxConcurrency}")

    val producerJob: Job = launch(Dispatchers.IO) {
        enqueueRequests(requests, queue)
    }

    val workerJobs = buildList {
        repeat(engine.config.maxConcurrency) {
            add(launch(Dispatchers.IO) {
                downloadWorker(queue, inProgress, this@downloadProducer, completed, total, engine)
            })
        }
    }

    // The filler closes the queue before it ends, so workers can only finish after the last
    // request has been queued and taken.
    producerJob.join()
    sout("DownloadEngine.download(list): joining workers (${workerJobs.size})...")
    workerJobs.forEach { it.join() }

    sout("DownloadEngine.download(list): workers joined completed=${completed.get()} total=$total inProgress=${inProgress.get()}")
    // The send failure is swallowed, for example when the event channel is already closed, so the
    // final report never throws.
    runCatching {
        send(DownloadEvent.QueueProgress(completed = completed.get(), total = total, inProgress = inProgress.get()))
    }
}

// One worker of the list producer: drains the shared queue until it is closed.
private suspend fun CoroutineScope.downloadWorker(
    queue: Channel<DownloadRequest>,
    inProgress: AtomicInteger,
    producer: ProducerScope<DownloadEvent>,
    completed: AtomicInteger,
    total: Int,
    engine: DownloadEngine,
) = engine.processDownloadQueue(queue, inProgress, producer, completed, total, this)

/**
 * The queue is closed only after the flow finishes collecting normally; collected counts the
 * requests that were actually sent.
 */
internal suspend fun DownloadEngine.enqueueRequests(
    requests: Flow<DownloadRequest>,
    queue: Channel<DownloadRequest>
) {
    var collected = 0
    requests.collect { req ->
        queue.send(req)
        collected++
    }
    queue.close()
    sout("DownloadEngine.download(flow): producer done (queue closed) collected=$collected")
}

package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import io.norlero.pinboarddownloader.downloading_engine.DownloadEvent
import io.norlero.pinboarddownloader.pinterest.orchestrator.JobMode
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.download.DownloadPipeline
import io.norlero.pinboarddownloader.utils.sout
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.update

/**
 * Create Pipeline + launch counters collector, download collector and producer.
 * After the producer is done, the download channel is closed so queued downloads can finish.
 * In explore mode, explorer items are batched for the grid, and after confirmation
 * only the selected items are downloaded. Orchestrator state is cleared when the run ends.
 */
internal suspend fun PinterestJobOrchestratorImpl.runDownloadPipelineExecution(
    requiresForeground: Boolean,
    producer: suspend (DownloadPipeline) -> Unit,
) = coroutineScope {
    val pipeline = DownloadPipeline.createStandard(appContext, this, gate).also { p ->
        downloadEngine = p.engine
        downloadsChannel = p.channel
    }
    val spec = currentExecutionSpec
    val exploreOpen = spec?.options?.exploreMode == true
    if (exploreOpen) {
        explorerChannel = Channel(Channel.UNLIMITED)
        explorerConfirmed = CompletableDeferred()
        // Grid subscriber: batch pin arrivals and merge requests of the same pin.
        launch {
            val ch = explorerChannel ?: return@launch
            val pinIdToIndex = HashMap<String, Int>()
            while (isActive && !ch.isClosedForReceive) {
                // Returns null once the channel is closed and empty, which ends the loop.
                val first = ch.receiveCatching().getOrNull() ?: break
                val batch = mutableListOf(first)
                // This takes at most 50 items per update, and the 150 ms delay below limits how
                // often _explorerItems is emitted; 120 queued arrivals become three updates.
                while (batch.size < 50) {
                    val next = ch.tryReceive().getOrNull() ?: break
                    batch.add(next)
                }
                val current = _explorerItems.value.toMutableList()
                for (item in batch) {
                    val idx = pinIdToIndex[item.pin.id]
                    // The index can be stale if _explorerItems was replaced with a shorter list,
                    // so such a pin is appended as a new entry.
                    if (idx != null && idx < current.size) {
                        val existing = current[idx]
                        current[idx] = existing.copy(requests = existing.requests + item.requests)
                    } else {
                        pinIdToIndex[item.pin.id] = current.size
                        current.add(item)
                    }
                }
                _explorerItems.value = current
                delay(150)
            }
        }
    }
    val countersJob: Job = launch {
        pipeline.counters.collect { _ ->
            // Read inside update, so a write from here that lands late never puts back older counts.
            _progress.update { val s = pipeline.snapshot(); it.copy(downloadsQueued = s.queuedTotal, downloadsCompleted = s.completed, downloadsFailed = s.failed) }
        }
    }
    val collectJob = pipeline.startCollecting { event, _ ->
        if (event is DownloadEvent.ItemCompleted) {
            totalDownloadCount.value++
        }
    }
    // The counters collector may stop before reporting the last change, so the final snapshot is
    // written here once collection ends.
    collectJob.invokeOnCompletion {
        runCatching { countersJob.cancel() }
        val c = pipeline.snapshot()
        _progress.update { it.copy(downloadsQueued = c.queuedTotal, downloadsCompleted = c.completed, downloadsFailed = c.failed) }
    }
    downloadJob = collectJob
    producerJob = launch {
        try {

            if (exploreOpen) {
                setMode(JobMode.EXPLORING); sout("runDownloadPipelineExecution: Mode set to EXPLORING")
            } else {
                setMode(JobMode.EXECUTING); sout("runDownloadPipelineExecution: Mode set to EXECUTING")
            }
            requiresForegroundNow.value = requiresForeground
            _progress.update { it.copy(isFinding = true) }
            producer(pipeline)
        } finally {
            _progress.update { it.copy(isFinding = false) }
            // In explore mode the channel stays open, because the selected requests are queued
            // after confirmation and would be rejected by a closed channel.
            if (!exploreOpen) runCatching { pipeline.channel.close() }
            requiresForegroundNow.value = false
        }
    }
    if (exploreOpen) {
        // Explore mode: ALWAYS wait for user confirmation
        // Don't close channel - wait for explorerConfirmed signal
        val selected = try {
            explorerConfirmed!!.await()
        } catch (e: CancellationException) {
            throw e // Propagate cancellation immediately
        } catch (e: Exception) {
            // Any other failure: download nothing
            emptyList()
        }

        // Cancel producer - exploring is done
        producerJob?.cancel()

        // Close explorer channel - no more items
        setMode(JobMode.EXECUTING)
        // Once the buffered items are drained, closing makes receiveCatching return null, which
        // ends the grid subscriber; without it that coroutine would suspend forever and this scope
        // would never return.
        explorerChannel?.close()
        // Mark exploring as no longer running
        _progress.update { it.copy(isFinding = false) }

        // Download only selected pins
        for (item in selected) {
            for (req in item.requests) {
                pipeline.emitWithQueuedCount(false, req) { _ -> }
            }
        }

        // Close channel after all downloads are queued
        runCatching { pipeline.channel.close() }
    }
} .also {
    // Runs only after coroutineScope returns, which waits for every child launched above,
    // including the download collector, to finish.
    producerJob = null
    downloadJob = null
    downloadEngine = null
    downloadsChannel = null
    explorerChannel = null
    explorerConfirmed = null
    markRunEnded()
}

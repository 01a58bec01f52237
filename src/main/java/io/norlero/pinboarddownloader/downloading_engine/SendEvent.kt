/*
 * Forwards one event to the producer's channel and discards any exception from send, such as when
 * that channel is closed.
 */
package io.norlero.pinboarddownloader.downloading_engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope

private suspend fun CoroutineScope.sendEvent(
    event: DownloadEvent,
    producer: ProducerScope<DownloadEvent>
) {
    runCatching {
        producer.send(event)
    }
}

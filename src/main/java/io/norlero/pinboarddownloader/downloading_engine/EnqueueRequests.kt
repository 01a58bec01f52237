/*
 * Sends every request into the queue in list order, suspending while it is full, then closes it so
 * consumers see the end once it is drained.
 */
package io.norlero.pinboarddownloader.downloading_engine

import io.norlero.pinboarddownloader.utils.sout
import kotlinx.coroutines.channels.Channel

internal suspend fun enqueueRequests(
    requests: List<DownloadRequest>,
    queue: Channel<DownloadRequest>,
) {
    for (request in requests) queue.send(request)
    queue.close()
    sout("DownloadEngine.download(list): producer done (queue closed)")
}

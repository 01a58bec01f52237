package io.norlero.pinboarddownloader.downloading_engine

import io.norlero.pinboarddownloader.utils.sout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow

internal suspend fun DownloadEngine.downloadProducer(
    requests: Flow<DownloadRequest>,
    queue: Channel<DownloadRequest>
) {
    var collected = 0
    // send may suspend until the channel has room; collected counts only requests actually handed
    // to the queue.
    requests.collect { req ->
        queue.send(req)
        collected++
    }
    // Closing tells consumers no more requests will come, and is reached only when the flow
    // completes normally.
    queue.close()
    sout("DownloadEngine.download(flow): producer done (queue closed) collected=$collected")
}

/*
 * Streams an okio Source into a Sink with a stall timeout on each read and a running byte count.
 */
package io.norlero.pinboarddownloader.downloading_engine

import java.util.concurrent.TimeUnit
import okio.Buffer
import okio.Sink
import okio.Source

/**
 * Copies [src] into [sink] in reads of up to [bufferSize] bytes, reporting the running total after
 * each read, and closes [sink]. A read that waits longer than [stallTimeoutMs] fails with a timeout.
 */
suspend fun copyWithProgress(
    src: Source,
    sink: Sink,
    bufferSize: Int,
    stallTimeoutMs: Long,
    report: suspend (Long) -> Unit,
): Long {
    src.timeout().timeout(stallTimeoutMs, TimeUnit.MILLISECONDS)
    val buffer = Buffer()
    var copied = 0L
    // use closes the sink even when a read, write or report throws; the source is left open.
    sink.use { out ->
        while (true) {
            val read = src.read(buffer, bufferSize.toLong())
            if (read == -1L) break
            out.write(buffer, read)
            copied += read
            // If every read fills 64 KiB, a 150 KiB body reports 65536, then 131072, then 153600.
            report(copied)
        }
        out.flush()
    }
    return copied
}

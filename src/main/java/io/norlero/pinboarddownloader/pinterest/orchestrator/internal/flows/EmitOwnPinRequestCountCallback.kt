/*
 * Acts as an (Int) -> Unit callback that writes each count it receives into a shared
 * AtomicInteger.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import java.util.concurrent.atomic.AtomicInteger

internal class EmitOwnPinRequestCountCallback(
    private val lastDownloadsQueued: AtomicInteger,
) : (Int) -> Unit {
    override fun invoke(count: Int) {
        // set overwrites instead of adding, so after several calls only the most recent count
        // remains.
        lastDownloadsQueued.set(count)
    }
}

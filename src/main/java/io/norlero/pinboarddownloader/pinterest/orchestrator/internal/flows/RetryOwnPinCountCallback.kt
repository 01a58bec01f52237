/*
 * Acts as an (Int) -> Unit callback whose only effect is replacing the shared counter's value.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import java.util.concurrent.atomic.AtomicInteger

internal class RetryOwnPinCountCallback(
    private val lastDownloadsQueued: AtomicInteger,
) : (Int) -> Unit {
    override fun invoke(count: Int) {
        // A plain set, with no compare or add, so the latest count always wins.
        lastDownloadsQueued.set(count)
    }
}

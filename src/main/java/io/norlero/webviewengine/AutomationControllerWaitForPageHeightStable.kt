package io.norlero.webviewengine

import android.os.SystemClock
import kotlinx.coroutines.delay

internal suspend fun AutomationController.waitForPageHeightStable(stableMs: Long, pollMs: Long) {
    val debounce = stableMs.coerceAtLeast(0)
    var stableSince: Long? = null
    var lastHeight: Long? = null
    var height: Long? = pageHeightPx()
    while (true) {
        // A null height becomes -1, so repeated null readings count as a stable height.
        val current = height ?: -1L

        val now = SystemClock.elapsedRealtime()
        // The first reading only seeds lastHeight. Timing starts at the next equal reading.
        if (lastHeight != null && current == lastHeight) {
            if (stableSince == null) stableSince = now
            if (now - stableSince >= debounce) return
        } else {
            lastHeight = current
            stableSince = null
        }

        delay(pollMs.coerceAtLeast(50))
        height = pageHeightPx()
    }
}

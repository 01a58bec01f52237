/*
 * Tracks whether the app process is in the foreground and publishes it as a StateFlow, set true on
 * start and false on stop of the process lifecycle. The constructor reads the current state first,
 * then registers the observer on the main thread, either directly or by posting to the main
 * looper.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ForegroundTracker : DefaultLifecycleObserver {

    /**
     * Starts true, but init overwrites it straight away with the real lifecycle state.
     */
    private val _isForeground = MutableStateFlow(true)
    val isForeground: StateFlow<Boolean> = _isForeground

    init {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle

        // stato iniziale corretto
        _isForeground.value =
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

        // addObserver va chiamato sul main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            lifecycle.addObserver(this)
        } else {
            // A posted registration runs later, so start and stop events before it are not
            // observed; the value read above covers that gap.
            Handler(Looper.getMainLooper()).post {
                lifecycle.addObserver(this)
            }
        }
    }
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        _isForeground.value = true
    }

    override fun onStop(owner: LifecycleOwner) {
        _isForeground.value = false
    }

}

/*
 * Keeps a free-tier download count and publishes whether it has reached today's cap. After
 * bindToOrchestrator starts the collector, the orchestrator's totalDownloadCount is the source:
 * increment and seedPersistedCount write to it, and the collector copies it into total_downloads,
 * reports any increase to o_user, then calls recompute. recompute pushes the limit check into
 * free_limit_reached and HomeController.max_daily_limit_reached. freeTierInfo separately derives a
 * snapshot of the limits from the user and global settings.
 */
package io.norlero.pinboarddownloader.settings

import io.norlero.pinboarddownloader.pinterest.orchestrator.PinterestJobOrchestrator
import io.norlero.pinboarddownloader.ui_production.controller.HomeController
import io.norlero.pinboarddownloader.utils.TimeTrust
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

object FreeUsageGuard {

    private val scope: CoroutineScope by KoinJavaComponent.inject(
        CoroutineScope::class.java,
    )

    private val orchestrator: PinterestJobOrchestrator by KoinJavaComponent.inject(
        PinterestJobOrchestrator::class.java,
    )

    val total_downloads: MutableStateFlow<Int> = MutableStateFlow(0)
    val free_limit_reached: MutableStateFlow<Boolean> = MutableStateFlow(false)

    private val isBound = AtomicBoolean(false)

    /**
     * Mirrors the orchestrator's download count and forwards any increase
     * since the last observed value to the user record. Runs only once.
     */
    fun bindToOrchestrator() {
        // compareAndSet lets only the first caller launch the collector; every later call returns
        // at once.
        if (!isBound.compareAndSet(false, true)) return
        scope.launch {
            orchestrator.totalDownloadCount.collectLatest { current ->
                val clamped = current.coerceAtLeast(0)
                // With no baseline, the first value becomes its own baseline, so nothing is
                // reported. With a baseline of 5 and an emission of 8, incrementDlsDelta(3) is
                // called. A drop from 8 to 2 reports nothing but moves the baseline to 2.
                val previous = lastObservedCount ?: clamped
                if (clamped > previous) {
                    o_user.incrementDlsDelta(clamped - previous)
                }
                lastObservedCount = clamped
                total_downloads.value = clamped
                recompute()
            }
        }
    }

    /**
     * Volatile because both the collector coroutine and seedPersistedCount write this baseline.
     */
    @Volatile
    private var lastObservedCount: Int? = null

    /**
     * Seeds the guard with a previously persisted download count.
     */
    fun seedPersistedCount(count: Int) {
        val clamped = count.coerceAtLeast(0)
        // The baseline is set before the orchestrator value, so the collector sees no increase and
        // does not report the seeded count as new downloads.
        lastObservedCount = clamped
        total_downloads.value = clamped
        orchestrator.totalDownloadCount.value = clamped
        recompute()
    }

    /** The runtime daily cap, ladder-aware. */
    fun currentLimit(): Int {
        val user = o_user.curr_userobj.value
        // In the trial cohort the cap is unlimited while the trial is active and the post-trial
        // limit after it. All other users get the global max_daily, or FALLBACK_MAX_DAILY when
        // there are no settings.
        if (user?.apply_new_trial_algo == true) {
            return when {
                TrialLadder.isTrialActive(user.first_seen_ms) -> Int.MAX_VALUE
                else -> TrialLadder.postTrialDailyLimit()
            }
        }
        return o_global.globalSettings.value?.max_daily ?: FALLBACK_MAX_DAILY
    }

    fun increment(by: Int = 1): Boolean {
        // A zero or negative step leaves the count unchanged and only reports the current state.
        if (by <= 0) return isLimitReached()
        val next = orchestrator.totalDownloadCount.value + by
        orchestrator.totalDownloadCount.value = next
        return isLimitReached()
    }

    /**
     * An entitled user never reaches the limit, whatever the count.
     */
    fun isLimitReached(): Boolean =
        !oalgo.is_entitled.value &&
            total_downloads.value >= currentLimit()

    fun recompute() {
        val reached = isLimitReached()
        free_limit_reached.value = reached
        HomeController.max_daily_limit_reached.value = reached
    }

    /**
     * Snapshot of the free-tier limits the guard is currently enforcing.
     */
    data class FreeTierInfo(
        val isTrialCohort: Boolean,
        val trialActive: Boolean,
        val todayLimit: Int,
        val postTrialLimit: Int,
        val legacyDailyLimit: Int,
    )

    val freeTierInfo: StateFlow<FreeTierInfo> = combine(
        o_user.curr_userobj,
        o_global.globalSettings,
    ) { user, settings ->
        val nowMs = TimeTrust.trustedNowMs()
        val isTrial = user?.apply_new_trial_algo == true
        /**
         * The time is read only when the user or the settings emit, so trialActive does not change
         * by itself when the trial expires.
         */
        val active = isTrial && TrialLadder.isTrialActive(user?.first_seen_ms, nowMs)
        /**
         * A missing post-trial limit falls back to 10, the same value as the initial snapshot.
         */
        val postTrialLimit = settings?.trial_new_daily_limit ?: 10
        val legacyLimit = settings?.max_daily ?: FALLBACK_MAX_DAILY
        FreeTierInfo(
            isTrialCohort = isTrial,
            trialActive = active,
            todayLimit = when {
                active -> Int.MAX_VALUE
                isTrial -> postTrialLimit
                else -> legacyLimit
            },
            postTrialLimit = postTrialLimit,
            legacyDailyLimit = legacyLimit,
        )
    }.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = FreeTierInfo(
            isTrialCohort = false,
            trialActive = false,
            todayLimit = FALLBACK_MAX_DAILY,
            postTrialLimit = 10,
            legacyDailyLimit = FALLBACK_MAX_DAILY,
        ),
    )
}

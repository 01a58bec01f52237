package io.norlero.pinboarddownloader.settings

import io.norlero.pinboarddownloader.utils.TimeTrust

/**
 * Shared client-side trial-state checks.
 */
object TrialLadder {
    const val UNLIMITED = Int.MAX_VALUE
    const val REGULAR_DEFAULT_PINS = 10

    /** Fallback if the global free_trial_hours field is missing. */
    const val DEFAULT_TRIAL_HOURS = 24L

    /** Trial length in ms, taken from the global settings. */
    fun trialDurationMs(): Long {
        val g = o_global.globalSettings.value?.free_trial_hours ?: DEFAULT_TRIAL_HOURS
        // For example, 24 hours gives 86,400,000 ms. Negative hours clamp to 0, which
        // isTrialActive treats as no trial.
        return g.coerceAtLeast(0) * 60 * 60 * 1000
    }

    /** True only while now is < first_seen + trial duration. */
    fun isTrialActive(firstSeenMs: Long?, nowMs: Long = TimeTrust.trustedNowMs()): Boolean {
        // A missing or non-positive first-seen time never counts as an active trial.
        if (firstSeenMs == null || firstSeenMs <= 0) return false
        val dur = trialDurationMs()
        if (dur <= 0) return false
        // The end is exclusive: at exactly first_seen plus duration the trial is over.
        return nowMs - firstSeenMs < dur
    }

    /** Post-trial daily limit from the global settings. */
    fun postTrialDailyLimit(): Int =
        o_global.globalSettings.value?.trial_new_daily_limit ?: REGULAR_DEFAULT_PINS
}

package io.norlero.pinboarddownloader.settings

import io.norlero.pinboarddownloader.current_version

/**
 * Every field has a default, so a missing value in the source falls back to these.
 */
data class GlobalSettings(
    val latest_ver: Int = current_version,
    val force_update: Boolean = false,
    val max_daily: Int = 200,
    val report_usage: Boolean = false,
    /**
     * Trial duration in hours.
     */
    val free_trial_hours: Long? = 24L,
    /**
     * Daily limit for trial-cohort users once the trial has ended.
     */
    val trial_new_daily_limit: Int? = 10,
)

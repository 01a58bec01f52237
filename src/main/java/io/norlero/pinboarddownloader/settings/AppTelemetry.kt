/*
 * Writes per-device usage records to a Firebase Realtime Database tree under daily_telemetry,
 * keyed by day and then device id, but only while the report_usage global setting is on. Launches
 * bump a counter in the day's node. A download attempt is created by startAttempt, and callers
 * pass its returned id to the phase-1, download-count and error updates, which patch that same
 * record. When disabled, startAttempt returns an empty id, so the later calls return without
 * writing.
 */
package io.norlero.pinboarddownloader.settings

import com.google.firebase.database.DatabaseReference
import io.norlero.pinboarddownloader.auth.PinterestAuthManager
import io.norlero.pinboarddownloader.device_idd
import org.koin.java.KoinJavaComponent

object AppTelemetry {

    /**
     * Because this is a getter, the day is recomputed on each access, so a launch after midnight
     * lands in the new day's node.
     */
    private val baseRef get() = o_firebase.database.child("daily_telemetry").child(today()).child(device_idd)

    // Attempt ids start with their date, which selects the day bucket
    private fun getAttemptRef(attemptId: String): DatabaseReference = o_firebase.database.child("daily_telemetry").child(attemptId.substringBefore('_')).child(device_idd).child("attempts").child(attemptId)

    /**
     * Null settings count as disabled, so nothing is written before global settings load.
     */
    private fun isEnabled(): Boolean {
        val settings = o_global.globalSettings.value
        return settings != null && settings.report_usage
    }

    private fun today(): String {
        return java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
    }

    fun logLaunch() {
        if (!isEnabled()) return

        // The increment is applied by the server, so the count grows without first reading the old
        // value.
        val isPro = oalgo.is_entitled.value
        val updates = mapOf(
            "launch_count" to com.google.firebase.database.ServerValue.increment(1),
            "is_pro" to isPro
        )
        baseRef.updateChildren(updates)
    }

    fun startAttempt(url: String): String {
        if (!isEnabled()) return ""

        val timestamp = System.currentTimeMillis()
        val todayDate = today()
        // getAttemptRef splits this date prefix off at the first underscore, so an attempt started
        // before midnight keeps updating the earlier day's bucket.
        val attemptId = "${todayDate}_${timestamp}"
        val isPro = oalgo.is_entitled.value

        val authStatus = KoinJavaComponent.get<PinterestAuthManager>(PinterestAuthManager::class.java).status.value == io.norlero.pinboarddownloader.auth.AuthStatus.SIGNED_IN

        val readableTimestamp = java.text.SimpleDateFormat("yyyy-MMM-dd hh:mm a", java.util.Locale.US).format(java.util.Date())

        val data = mapOf(
            "timestamp" to readableTimestamp,
            "url" to url,
            "phase_2_downloads" to 0,
            "is_pro_at_start" to isPro,
            "is_signed_in" to authStatus
        )

        getAttemptRef(attemptId).setValue(data)
        return attemptId
    }

    fun updatePhase1(attemptId: String?, success: Boolean, error: String?) {
        if (!isEnabled() || attemptId.isNullOrBlank()) return

        val data = mutableMapOf<String, Any>("phase_1_inspect_success" to success)
        // The error key is added only when given; since updateChildren touches only the listed
        // keys, a null error leaves any earlier error in place.
        if (error != null) data["error"] = error
        getAttemptRef(attemptId).updateChildren(data)
    }

    fun updateDownloads(attemptId: String?, count: Int) {
        if (!isEnabled() || attemptId.isNullOrBlank()) return

        getAttemptRef(attemptId).child("phase_2_downloads").setValue(count)
    }

    fun recordError(attemptId: String?, error: String?) {
        if (!isEnabled() || attemptId.isNullOrBlank() || error == null) return

        getAttemptRef(attemptId).child("error").setValue(error)
    }
}

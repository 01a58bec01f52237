/*
 * Sends home-screen failures to one of two places. A private or unavailable link becomes a
 * MyReport passed to o_firebase, while an unexpected failure goes to Crashlytics with keys that
 * describe the input.
 */
package io.norlero.pinboarddownloader.pinterest.other

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import io.norlero.pinboarddownloader.BuildConfig
import io.norlero.pinboarddownloader.settings.MyReport
import io.norlero.pinboarddownloader.settings.o_firebase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object HomeErrorReporter {
    /**
     * Joins the redirect details into one line, e.g. reason=R; final=F; resolved=X, leaving out
     * the resolved part when it is null.
     */
    private fun buildPrivateOrUnavailableMessage(
        error: AppError.Home.PrivateOrUnavailable,
    ): String = buildString {
        append("reason=")
        append(error.redirectReason)
        append("; final=")
        append(error.finalUrl)
        error.resolvedUrl?.let { resolvedUrl ->
            append("; resolved=")
            append(resolvedUrl)
        }
    }

    /**
     * Day stamp in yyyy-MM-dd; Locale.US keeps the format independent of the device locale.
     */
    private fun today(): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return dateFormat.format(Date())
    }

    fun reportPrivateOrUnavailable(
        error: AppError.Home.PrivateOrUnavailable,
    ) {
        val report = MyReport(
            error.inputUrl,
            buildPrivateOrUnavailableMessage(error),
            today(),
            BuildConfig.VERSION_CODE,
        )
        o_firebase.sendReport(report)
    }

    fun reportUnexpectedFailure(
        inputUrl: String,
        throwable: Throwable,
    ) {
        // Keys are set before recordException so they attach to this report, and the URL is capped
        // at 500 characters.
        Firebase.crashlytics.setCustomKey("app_version_code", BuildConfig.VERSION_CODE)
        Firebase.crashlytics.setCustomKey("home_input_url", inputUrl.take(500))
        Firebase.crashlytics.setCustomKey("home_stage", "open_session")
        Firebase.crashlytics.recordException(throwable)
    }
}

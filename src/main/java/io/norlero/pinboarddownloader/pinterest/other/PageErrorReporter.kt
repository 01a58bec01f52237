/*
 * Handles page run failures in three ways. Validation errors and fatal errors are only written
 * through sout. Unexpected fatal errors go to Crashlytics with keys for page type, job mode, task,
 * final URL and progress, and describeTask turns the spec into a short label for one of those
 * keys.
 */
package io.norlero.pinboarddownloader.pinterest.other

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import io.norlero.pinboarddownloader.BuildConfig
import io.norlero.pinboarddownloader.data_models.PAGE_TYPE
import io.norlero.pinboarddownloader.pinterest.orchestrator.JobMode
import io.norlero.pinboarddownloader.pinterest.orchestrator.PinterestExecutionSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.PinterestTaskSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.ProgressCounters
import io.norlero.pinboarddownloader.utils.sout

object PageErrorReporter {
    /**
     * Labels the task by its PinterestTaskSpec case and the simple class name of its inner spec,
     * so a Board whose spec class is X gives Board:X; a missing spec or task gives "null".
     */
    private fun describeTask(spec: PinterestExecutionSpec?): String {
        val task = spec?.task ?: return "null"
        // The when has no else branch, so a new PinterestTaskSpec case will not compile until it
        // is given a label here.
        return when (task) {
            is PinterestTaskSpec.Board -> "Board:${task.spec::class.java.simpleName}"
            is PinterestTaskSpec.Section -> "Section:${task.spec::class.java.simpleName}"
            is PinterestTaskSpec.Pin -> "Pin:${task.spec::class.java.simpleName}"
            is PinterestTaskSpec.User -> "User:${task.spec::class.java.simpleName}"
            is PinterestTaskSpec.Search -> "Search:${task.spec::class.java.simpleName}"
        }
    }

    /**
     * Validation failures come from user action, so they are only logged here and never recorded
     * in Crashlytics.
     */
    fun logValidation(
        error: AppError.Page.Validation,
    ) {
        "Page error (user action): ${error.reason}".sout()
    }

    fun logFatal(
        error: AppError.Page,
        throwable: Throwable?,
    ) {
        // Adds the cause's class and message when there is one, so an IOException with message
        // timeout gives cause=IOException: timeout; with no throwable the suffix is empty.
        val throwableSuffix = throwable?.let { " cause=${it::class.java.simpleName}: ${it.message}" }.orEmpty()
        "Page error (fatal): $error$throwableSuffix".sout()
    }

    fun reportUnexpectedFatal(
        throwable: Throwable,
        pageType: PAGE_TYPE?,
        jobMode: JobMode,
        spec: PinterestExecutionSpec?,
        finalUrl: String?,
        progress: ProgressCounters,
    ) {
        // Keys persist and ride along with the recorded exception, so all are set first. Null
        // values become "null" or an empty string, and the URL is capped at 500 characters. The
        // version code is BuildConfig.VERSION_CODE, as in HomeErrorReporter.
        Firebase.crashlytics.setCustomKey("app_version_code", BuildConfig.VERSION_CODE)
        Firebase.crashlytics.setCustomKey("page_type", pageType?.name ?: "null")
        Firebase.crashlytics.setCustomKey("job_mode", jobMode.name)
        Firebase.crashlytics.setCustomKey("task_spec", describeTask(spec))
        Firebase.crashlytics.setCustomKey("final_url", finalUrl.orEmpty().take(500))
        Firebase.crashlytics.setCustomKey("has_started", progress.hasStarted)
        Firebase.crashlytics.setCustomKey("is_finding", progress.isFinding)
        Firebase.crashlytics.setCustomKey("retry_pending_count", progress.retryPendingCount)
        Firebase.crashlytics.recordException(throwable)
    }
}

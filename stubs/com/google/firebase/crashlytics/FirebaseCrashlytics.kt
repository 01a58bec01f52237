// Stand-in for Firebase Crashlytics, which is not served here: recorded exceptions are appended,
// with the user id and the custom keys set so far, to crashlytics.log in the app's files.
package com.google.firebase.crashlytics

import com.google.firebase.ktx.Firebase
import java.io.File

class FirebaseCrashlytics private constructor() {
    private var userId = ""
    private val keys = linkedMapOf<String, Any>()

    fun setUserId(id: String) = synchronized(this) { userId = id }

    fun setCustomKey(key: String, value: Any) = synchronized(this) { keys[key] = value }

    /**
     * Appends to a local file, unlike Crashlytics, which uploads the exception as a non-fatal
     * report.
     */
    fun recordException(throwable: Throwable) = synchronized(this) {
        runCatching {
            File(Firebase.appContext.filesDir, "crashlytics.log")
                .appendText("user=$userId keys=$keys\n${throwable.stackTraceToString()}\n")
        }
        Unit
    }

    companion object {
        private val instance = FirebaseCrashlytics()
        fun getInstance(): FirebaseCrashlytics = instance
    }
}

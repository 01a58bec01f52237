package io.norlero.pinboarddownloader.utils

import android.content.Context
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import io.norlero.pinboarddownloader.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun navigateToRoute(context: Context, route: String) {
    withContext(Dispatchers.Main) {
        try {
            val activity = context.findActivity() as MainActivity
            activity.navigate(route)
        } catch (e: Exception) {
            Firebase.crashlytics.recordException(e)
        }
    }
}

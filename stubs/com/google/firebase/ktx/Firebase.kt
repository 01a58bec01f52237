// Stand-in for Firebase's Kotlin entry point (com.google.firebase.ktx.Firebase), which can't be had
// here: the object that Firebase.database and Firebase.crashlytics hang from.
package com.google.firebase.ktx

import android.content.Context
import org.koin.java.KoinJavaComponent

object Firebase {
    /** The app context that MyApplication hands to Koin before any Firebase call. */
    internal val appContext: Context get() = KoinJavaComponent.get(Context::class.java)
}

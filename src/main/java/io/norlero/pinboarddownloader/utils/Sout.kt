package io.norlero.pinboarddownloader.utils

/** The app's trace line, printed to standard output (logcat's System.out on a device). */
fun sout(message: Any?) = println(message)

/** The message after a tag, e.g. sout(json, "getFirebaseObj success:"). */
fun sout(message: Any?, tag: String) = sout("$tag $message")

fun String.sout() = sout(this)

package io.norlero.pinboarddownloader.utils

/** The app's trace line, printed to standard output (logcat's System.out on a device). */
fun sout(message: Any?) = println(message)

fun String.sout() = sout(this)

package io.norlero.pinboarddownloader.settings

/**
 * Every field is required, and date is kept as a plain string.
 */
data class MyReport(
    val url: String, val msg: String, val date: String, val versionCode: Int
)

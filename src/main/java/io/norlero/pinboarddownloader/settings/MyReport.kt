package io.norlero.pinboarddownloader.settings

import io.norlero.pinboarddownloader.device_idd

/**
 * date is kept as a plain string; device_id is the sending install's.
 */
data class MyReport(
    val url: String, val msg: String, val date: String, val versionCode: Int,
    val device_id: String = device_idd
)

package io.norlero.pinboarddownloader.pinterest

/** Classified info about a Pinterest feed URL. */
data class PinterestFeedInfo(
    val feedType: PinterestFeedType,
    val feedPath: String,
    val count: Int,
)

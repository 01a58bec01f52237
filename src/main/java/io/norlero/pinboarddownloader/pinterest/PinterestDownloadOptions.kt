/*
 * Holds download settings, each with a default so callers pass only the values that differ.
 */
package io.norlero.pinboarddownloader.pinterest

data class PinterestDownloadOptions(
    val mediaChoice: MediaChoice = MediaChoice.IMAGE_ONLY,
    val imageQuality: ImageQuality = ImageQuality.HIGHEST,
    val globalPinLimit: Int? = null,
    val m3u8MaxHeight: Int = 1080,
    val exploreMode: Boolean = false,
)

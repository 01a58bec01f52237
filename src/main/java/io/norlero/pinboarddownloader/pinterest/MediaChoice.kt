package io.norlero.pinboarddownloader.pinterest

/** Which media of a pin to download; IMAGE_ONLY is the default in PinterestDownloadOptions. */
enum class MediaChoice { IMAGE_ONLY, VIDEO_ONLY, BOTH }

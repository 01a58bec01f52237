package io.norlero.pinboarddownloader.data_models

/**
 * parsedUrlQuality is the size token of the URL: "236" for /236x/, "originals" for /originals/.
 */
data class PinImage(
    val url: String,
    val width: Int? = null,
    val height: Int? = null,
    val parsedUrlQuality: String? = null,
)

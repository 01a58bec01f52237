package io.norlero.pinboarddownloader.m3u8_utils

import java.net.URI

/** Variant stream */
internal data class Variant(
    val uri: URI,
    val width: Int?,
    val height: Int?,
    val bandwidth: Long?,
    val codecs: String?,
    val audioGroupId: String? // link to EXT-X-MEDIA group
)

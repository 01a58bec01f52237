/*
 * A parsed media playlist: optional map URI, distinct segment URIs and an encryption flag.
 */
package io.norlero.pinboarddownloader.m3u8_utils

internal data class MediaPlaylist(
    val mapUri: String?,
    val uniqueSegmentUris: Set<String>,
    val encrypted: Boolean
)

/*
 * A parsed master playlist: the variant streams plus audio renditions keyed by group id.
 */
package io.norlero.pinboarddownloader.m3u8_utils

internal data class MasterPlaylist(
    val variants: List<Variant>,
    val audioGroups: Map<String, List<AudioRendition>>
)

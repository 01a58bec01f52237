package io.norlero.pinboarddownloader.m3u8_utils

import java.net.URI

/**
 * One audio entry of a master playlist. Entries sharing a groupId form one group.
 */
internal data class AudioRendition(
    val groupId: String,       // e.g. "audio-medium"
    val uri: URI?,             // null si el EXT-X-MEDIA no trae URI (múxed en la variante)
    val name: String?,         // NAME="..."
    val autoselect: Boolean,   // AUTOSELECT=YES|NO
    val isDefault: Boolean     // DEFAULT=YES|NO
)

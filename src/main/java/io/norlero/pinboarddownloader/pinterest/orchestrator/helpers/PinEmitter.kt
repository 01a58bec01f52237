/*
 * Turns one pin into download requests. emitPin first checks the pin's id against the shared
 * seenPinIds set, so each id is handled once. It then picks at most one media item for each
 * container (the pin's slots, its resolved shuffle pieces, or the pin itself). Each pick becomes a
 * DownloadRequest, which is passed to the emitDownload callback.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.helpers

import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.data_models.PinImage
import io.norlero.pinboarddownloader.data_models.PinMediaSlot
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.downloading_engine.SourceKind
import io.norlero.pinboarddownloader.pinterest.MediaChoice
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.utils.MediaPickers
import io.norlero.pinboarddownloader.pinterest.utils.Tools

class PinEmitter(
    private val options: PinterestDownloadOptions,
    private val outputRelativePath: String,
    private val emitDownload: suspend (Pin, DownloadRequest) -> Unit,
    private val seenPinIds: MutableSet<String>,
) {
    private data class MediaPick(
        val url: String,
        val kind: SourceKind,
        val isVideo: Boolean,
    )
    private fun pickMediaForContainer(
        images: List<PinImage>,
        videoUrls: List<String>
    ): MediaPick? {
        val imageUrl = MediaPickers.chooseImageUrl(images, options.imageQuality)
        val videoPair = MediaPickers.chooseVideoUrl(videoUrls, images)
        /**
         * IMAGE_ONLY drops a container that has any chosen video, even if it also has an image.
         * VIDEO_ONLY drops containers without video. BOTH prefers the video. A null result means
         * the container yields no download.
         */
        return when (options.mediaChoice) {
            MediaChoice.IMAGE_ONLY -> {
                if (videoPair == null && imageUrl != null) MediaPick(imageUrl, SourceKind.Direct, false)
                else null
            }
            MediaChoice.VIDEO_ONLY -> {
                if (videoPair != null) MediaPick(videoPair.first, videoPair.second, true)
                else null
            }
            MediaChoice.BOTH -> {
                when {
                    videoPair != null -> MediaPick(videoPair.first, videoPair.second, true)
                    imageUrl != null -> MediaPick(imageUrl, SourceKind.Direct, false)
                    else -> null
                }
            }
        }
    }

    /** Emits one download request per picked media item; returns false if the pin was already seen. */
    suspend fun emitPin(pin: Pin): Boolean {
        // add returns false for an id already in the set. The id is recorded before any media is
        // picked, so a pin with no usable media still counts as seen and returns true.
        if (!seenPinIds.add(pin.id)) return false
        // Explicit slots take precedence. Shuffle pieces are only resolved when there are no
        // slots, and a plain pin is treated as a single container.
        val slots: List<PinMediaSlot> = if (pin.slots.isNotEmpty()) pin.slots else if (pin.isShuffle) Tools.resolveShufflePiecesForPin(pin) else emptyList()
        val picks = mutableListOf<MediaPick>()
        if (slots.isEmpty()) {
            pickMediaForContainer(pin.images, pin.videoUrls)?.let { picks.add(it) }
        } else {
            for (slot in slots) {
                pickMediaForContainer(slot.images, slot.videoUrls)?.let { picks.add(it) }
            }
        }
        val multi = picks.size > 1
        picks.forEachIndexed { idx, pick ->
            val baseName = if (multi) "pin_${pin.id}_${idx + 1}" else "pin_${pin.id}"
            val request = if (pick.isVideo) {
                DownloadRequest(
                    url = pick.url,
                    suggestedFileNameNoExt = baseName,
                    relativePath = outputRelativePath,
                    kind = pick.kind,
                    m3u8MaxHeight = options.m3u8MaxHeight,
                )
            } else {
                // Image requests leave kind and m3u8MaxHeight at the DownloadRequest defaults.
                DownloadRequest(url = pick.url, suggestedFileNameNoExt = baseName, relativePath = outputRelativePath)
            }
            emitDownload(pin, request)
        }
        return true
    }
}

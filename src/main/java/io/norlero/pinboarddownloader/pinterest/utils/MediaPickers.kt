/*
 * Picks one download URL per pin. Images are ranked by a quality token taken from a URL path
 * segment, which is either a width ending in "x" or "originals". Videos are ranked by file-type
 * hints in the URL text. chooseImageUrl wraps each image that has a token as a candidate, then
 * uses the requested ImageQuality to choose between an area-based highest pick and a nearest-width
 * pick, with shared fallbacks. chooseVideoUrl tries formats in a fixed order and tags the winner
 * with the SourceKind used to fetch it; nothing is kept between calls.
 */
package io.norlero.pinboarddownloader.pinterest.utils

import io.norlero.pinboarddownloader.data_models.PinImage
import io.norlero.pinboarddownloader.downloading_engine.SourceKind
import io.norlero.pinboarddownloader.pinterest.ImageQuality
import kotlin.math.abs

internal object MediaPickers {
    fun chooseImageUrl(images: List<PinImage>, quality: ImageQuality): String? {
        if (images.isEmpty()) return null

        // The token comes from parsedUrlQuality when it is set, otherwise from the URL; images
        // with neither are dropped, so a list where nothing matches returns null.
        val candidates = images.mapNotNull { image ->
            extractQualityToken(image)?.let { token ->
                ImageChoiceCandidate(image = image, token = token)
            }
        }
        if (candidates.isEmpty()) return null

        val originalCandidate = candidates.firstOrNull { it.token == "originals" }
        // Numeric tokens such as "736" become widths; "originals" fails toIntOrNull and is left
        // out of this list.
        val numericCandidates = candidates.mapNotNull { candidate ->
            candidate.token.toIntOrNull()?.let { width -> candidate to width }
        }

        return when (quality) {
            ImageQuality.HIGHEST -> chooseHighestImageUrl(
                candidates = candidates,
                numericCandidates = numericCandidates,
                originalCandidate = originalCandidate,
            )
            // For each fixed target the fallback is the nearest numeric width, then the original,
            // then the first candidate in input order.
            ImageQuality.HIGH -> chooseNearestNumericImageUrl(numericCandidates, 736)
                ?: originalCandidate?.image?.url
                ?: candidates.first().image.url
            ImageQuality.MEDIUM -> chooseNearestNumericImageUrl(numericCandidates, 474)
                ?: originalCandidate?.image?.url
                ?: candidates.first().image.url
            ImageQuality.LOW -> chooseNearestNumericImageUrl(numericCandidates, 236)
                ?: originalCandidate?.image?.url
                ?: candidates.first().image.url
        }
    }

    fun chooseVideoUrl(
        videoUrls: List<String>,
        images: List<PinImage>,
    ): Pair<String, SourceKind>? {
        // The order sets preference: MP4 beats an M3U8 playlist, which beats a GIF URL, with a GIF
        // among the images as the last resort.
        pickMp4(videoUrls)?.let { return it to SourceKind.Direct }
        pickM3u8(videoUrls)?.let { return it to SourceKind.M3U8 }
        pickGif(videoUrls)?.let { return it to SourceKind.Direct }
        pickGifFromImages(images)?.let { return it to SourceKind.Direct }
        return null
    }

    private fun chooseHighestImageUrl(
        candidates: List<ImageChoiceCandidate>,
        numericCandidates: List<Pair<ImageChoiceCandidate, Int>>,
        originalCandidate: ImageChoiceCandidate?,
    ): String? {
        // Candidates without both width and height are skipped; the area is a Long so large
        // dimensions cannot overflow Int. On equal area a non-numeric token counts as
        // Int.MAX_VALUE, so "originals" beats "736" at the same 1000x1500.
        val best = candidates.mapNotNull { candidate ->
            val width = candidate.image.width
            val height = candidate.image.height
            if (width == null || height == null) {
                null
            } else {
                Triple(candidate, width.toLong() * height, candidate.token.toIntOrNull())
            }
        }.maxWithOrNull(
            compareBy<Triple<ImageChoiceCandidate, Long, Int?>>(
                { it.second },
                { it.third ?: Int.MAX_VALUE },
            ),
        )

        return if (best != null) {
            // For example, a best token of "474" yields the original's URL if one exists, while
            // "736" or "originals" keeps the best candidate.
            val bestCandidate = best.first
            // A small numeric size prefers the original upload when one exists.
            if ((bestCandidate.token.toIntOrNull() ?: Int.MAX_VALUE) < 700) {
                originalCandidate?.image?.url ?: bestCandidate.image.url
            } else {
                bestCandidate.image.url
            }
        } else {
            // No candidate had both dimensions, so the order is the original, then the widest
            // numeric token, then the first candidate.
            originalCandidate?.image?.url
                ?: numericCandidates.maxByOrNull { it.second }?.first?.image?.url
                ?: candidates.firstOrNull()?.image?.url
        }
    }

    private fun chooseNearestNumericImageUrl(
        numericCandidates: List<Pair<ImageChoiceCandidate, Int>>,
        targetQuality: Int,
    ): String? {
        // The closest width wins, and ties go to the larger width through the negated value.
        // Target 474 with 236 and 736 gives distances 238 and 262, so 236 is chosen; target 500
        // with 400 and 600 picks 600.
        return numericCandidates
            .minWithOrNull(
                compareBy<Pair<ImageChoiceCandidate, Int>>(
                    { abs(it.second - targetQuality) },
                    { -it.second },
                ),
            )?.first
            ?.image
            ?.url
    }

    private fun extractQualityToken(image: PinImage): String? {
        return image.parsedUrlQuality ?: extractQualityToken(image.url)
    }

    private fun extractQualityToken(url: String): String? {
        // The regex is anchored, so the whole segment must match; "736x" yields "736", while
        // "236x350" is ignored.
        val qualityDir = url.split("/").firstOrNull { NON_CROPPED_IMAGE_REGEX.matches(it) } ?: return null
        if (qualityDir == "originals") return qualityDir
        return qualityDir.removeSuffix("x")
    }

    private fun pickM3u8(urls: List<String>): String? {
        // The second test also catches URLs ending in "m3u8" without a dot.
        return urls.firstOrNull { it.contains(".m3u8", ignoreCase = true) || it.endsWith("m3u8", ignoreCase = true) }
    }

    private fun pickMp4(urls: List<String>): String? {
        return urls.firstOrNull { it.contains(".mp4", ignoreCase = true) }
    }

    private fun pickGif(urls: List<String>): String? {
        // substringBefore('?') lets a trailing query string follow a "gif" ending.
        return urls.firstOrNull { it.contains(".gif", ignoreCase = true) || it.substringBefore('?').endsWith("gif", ignoreCase = true) }
    }

    private fun pickGifFromImages(images: List<PinImage>): String? {
        return images.firstOrNull { it.url.contains(".gif", ignoreCase = true) }?.url
    }

    private data class ImageChoiceCandidate(
        val image: PinImage,
        val token: String,
    )

    private val NON_CROPPED_IMAGE_REGEX = Regex("^(\\d+x|originals)$")
}

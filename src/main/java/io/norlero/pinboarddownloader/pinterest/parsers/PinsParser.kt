/*
 * Turns a Pinterest JSON response into Pin objects. parse first reads the objects at a given
 * JsonPath, then scans for objects stored under long numeric keys, and hands each object to
 * parse_single. parse_single keeps only objects whose type is one of the configured pin tokens. It
 * gathers images and video URLs from the fixed 'images' and 'videos.video_list' paths, from
 * carousel slots, or from a recursive walk of the whole object, then sorts images by the quality
 * parsed from their URL and picks a cover. parseShuffleItems separately turns a shuffle response's
 * item list into media slots.
 */
package io.norlero.pinboarddownloader.pinterest.parsers

import com.jayway.jsonpath.JsonPath
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.data_models.PinImage
import io.norlero.pinboarddownloader.data_models.PinMediaSlot
import io.norlero.pinboarddownloader.pinterest.configs.hardcodingProvider
import io.norlero.pinboarddownloader.pinterest.parsers.ParsingUtils.getQualityOfPinterestImageUrl
import io.norlero.pinboarddownloader.pinterest.parsers.ParsingUtils.getType
import io.norlero.pinboarddownloader.pinterest.parsers.ParsingUtils.rootGetAlphaNumeric
import io.norlero.pinboarddownloader.utils.JsonWalker
import io.norlero.pinboarddownloader.utils.sout
import java.util.Base64
import kotlin.math.abs

/**
 * When true, parse_single skips the fixed paths and the carousel choice and takes images and
 * videos only from the recursive walk of the whole object.
 */
internal val TEST_FALLBACKS = false

class PinsParser {

    companion object {
        /**
         * Extensions are compared lowercased against the text after the last '.' before any '?',
         * so 'a.JPG?x=1' counts as an image.
         */
        private val imageExtensions = setOf("jpg", "jpeg", "png", "webp")
        /**
         * gif is in the video set, so gif URLs land in videoUrls and never in images.
         */
        private val videoExtensions = setOf("mp4", "m3u8", "gif")
        private const val KEY_CAROUSEL_DATA = "carousel_data"
        private const val KEY_CAROUSEL_SLOTS = "carousel_slots"
        private const val KEY_COVER_INDEX = "cover_index"
        private const val KEY_SHUFFLE = "shuffle"
        private const val KEY_NODE_ID = "node_id"
        private const val KEY_METHOD = "method"
        private const val SHUFFLE_METHOD_TOKEN = "shuffles_composer"
        /**
         * '${'$'}' yields a literal dollar sign, giving the JsonPath
         * $['resource_response']['data']['items'] that parseShuffleItems reads.
         */
        private val SHUFFLE_ITEMS_PATH =
            "${'$'}['resource_response']['data']['items']"
    }

    private fun chooseCoverUrl(images: List<PinImage>): String? {
        // Prefer the numeric quality closest to 236, otherwise fall back to "originals".
        if (images.isEmpty()) return null
        // Find the numeric quality closest to 236
        images.mapNotNull { img ->
            img.parsedUrlQuality?.toIntOrNull()?.let { img to it }
        }.takeIf { it.isNotEmpty() }?.minWithOrNull(compareBy<Pair<PinImage, Int>> {
            // Distance to 236, with thenBy sending ties to the smaller size: 170 and 302 are both
            // 66 away, so 170 wins, while 474 (238 away) loses to both.
            abs(it.second - 236)
        }.thenBy {
            it.second
        })?.let {
            // This returns from chooseCoverUrl itself because let is inline; qualities that are
            // neither numeric nor 'originals' are never chosen.
            return it.first.url
        }
        //Else find by originals
        images.find { it.parsedUrlQuality == "originals" }?.url?.let {
            return it
        }
        // Reached when no image has a numeric or 'originals' quality, so the Pin gets no cover
        // URL.
        return null
    }

    /**
     * Depth-first walk over parsed JSON maps and lists. A map that is itself an image entry is
     * added before its children are visited, so a parent entry precedes nested ones in sink.
     * Scalars are ignored.
     */
    private fun collectImagesRecursively(node: Any?, sink: MutableList<PinImage>) {
        when (node) {
            is Map<*, *> -> {
                extractImageCandidateFromNode(node)?.let(sink::add)
                node.values.forEach { value ->
                    collectImagesRecursively(value, sink)
                }
            }

            is List<*> -> node.forEach { value ->
                collectImagesRecursively(value, sink)
            }
        }
    }
    /**
     * Same walk as collectImagesRecursively, but any 'url' or 'src' value of any map with a video
     * extension is added; the Set drops repeats.
     */
    private fun collectVideoUrlsRecursively(node: Any?, sink: MutableSet<String>) {
        when (node) {
            is Map<*, *> -> {
                extractMediaUrlsFromNode(node)
                    .filter(::isVideoUrl)
                    .forEach(sink::add)
                node.values.forEach { value ->
                    collectVideoUrlsRecursively(value, sink)
                }
            }

            is List<*> -> node.forEach { item ->
                collectVideoUrlsRecursively(item, sink)
            }
        }
    }

    /**
     * Uses the slot found at cover_index, otherwise the first kept slot; null only when no slot
     * was kept.
     */
    private fun coverSlotOrNull(carousel: CarouselExtraction): PinMediaSlot? {
        return carousel.coverSlot ?: carousel.slots.firstOrNull()
    }

    /**
     * Restores the '=' padding the id may lack before Base64 decoding: length 10 gets (4 - 2) % 4
     * = 2 signs, length 12 gets none. Any decode failure becomes null through runCatching.
     */
    private fun decodeShuffleNodeId(nodeId: String?): String? {
        if (nodeId.isNullOrBlank()) return null
        return runCatching {
            val padded = nodeId + "=".repeat((4 - nodeId.length % 4) % 4)
            val decoded = Base64.getDecoder().decode(padded).toString(Charsets.UTF_8)
            // The numeric id follows the first ':' of the decoded payload
            decoded.substringAfter(':').takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
        }.getOrNull()
    }

    /**
     * Reads carousel_data.carousel_slots; a missing or empty level at any step yields no slots and
     * no cover. A slot map becomes a PinMediaSlot only if its own fixed paths give images or video
     * URLs.
     */
    private fun extractCarouselSlots(dataObj: Map<*, *>): CarouselExtraction {
        val carouselData = dataObj[KEY_CAROUSEL_DATA] as? Map<*, *> ?: return CarouselExtraction(
            slots = emptyList(),
            coverSlot = null
        )

        val slotsRaw = carouselData[KEY_CAROUSEL_SLOTS] as? List<*> ?: return CarouselExtraction(
            slots = emptyList(),
            coverSlot = null
        )

        if (slotsRaw.isEmpty()) return CarouselExtraction(
            slots = emptyList(),
            coverSlot = null
        )

        val slots = mutableListOf<PinMediaSlot>()
        val seenIds = mutableSetOf<String>()
        // cover_index is a position in the raw slot list, not in the kept list, so skipped slots
        // before it do not shift which slot becomes the cover.
        val coverIndex = (carouselData[KEY_COVER_INDEX] as? Number)?.toInt()

        var coverSlot: PinMediaSlot? = null
        slotsRaw.forEachIndexed { index, slotRaw ->
            val slotMap = slotRaw as? Map<*, *> ?: return@forEachIndexed

            val images = extractImagesFromMainPath(slotMap)
            val videoUrls = extractVideoUrlsFromMainPath(slotMap)
            if (images.isEmpty() && videoUrls.isEmpty()) return@forEachIndexed

            val slotId = readString(slotMap, "id")
            // add returns false for an id already seen, so only the first slot with a given id is
            // kept; slots without an id are never deduplicated.
            if (slotId != null && !seenIds.add(slotId)) return@forEachIndexed

            PinMediaSlot(
                slotId = slotId,
                images = images,
                videoUrls = videoUrls,
            ).also { slot ->
                slots += slot
                // If the slot at cover_index was skipped for lacking media or repeating an id,
                // coverSlot stays null and coverSlotOrNull falls back to the first kept slot.
                if (coverIndex != null && index == coverIndex) {
                    coverSlot = slot
                }
            }
        }

        return CarouselExtraction(
            slots = slots,
            coverSlot = coverSlot,
        )
    }
    /**
     * Accepts a map only if its 'url' has an image extension and getQualityOfPinterestImageUrl
     * yields a quality. width and height are null when absent or not numeric.
     */
    private fun extractImageCandidateFromNode(node: Any?): PinImage? {
        val map = node as? Map<*, *> ?: return null
        val url = readString(map, "url") ?: return null
        if (!isImageUrl(url)) return null

        return PinImage(
            url = url,
            width = readInt(map, "width"),
            height = readInt(map, "height"),
            parsedUrlQuality = getQualityOfPinterestImageUrl(url) ?: return null
        )
    }

    /**
     * Gathers every image entry anywhere under node, then keeps only the largest group sharing one
     * file stem, dropping images of other files found elsewhere in the object.
     */
    private fun extractImagesFromFallback(node: Any?): List<PinImage> {
        val discovered = mutableListOf<PinImage>()
        collectImagesRecursively(node, discovered)
        return finalizeImageCandidates(discovered, keepWinningFilenameGroup = true)
    }
    /**
     * Each value of the 'images' map is a candidate; no filename grouping is applied here.
     */
    private fun extractImagesFromMainPath(dataObj: Map<*, *>): List<PinImage> {
        val imagesNode = dataObj["images"] as? Map<*, *> ?: return emptyList()
        return finalizeImageCandidates(
            candidates = imagesNode.values.mapNotNull(::extractImageCandidateFromNode),
            keepWinningFilenameGroup = false,
        )
    }
    /**
     * Both 'url' and 'src' are read; distinct keeps one copy when both keys hold the same URL.
     */
    private fun extractMediaUrlsFromNode(node: Any?): List<String> {
        val map = node as? Map<*, *> ?: return emptyList()
        return listOfNotNull(
            readString(map, "url"),
            readString(map, "src"),
        ).distinct()
    }

    /**
     * isShuffle is true when method equals 'shuffles_composer' ignoring case, and also whenever a
     * 'shuffle' map is present.
     */
    private fun extractShuffleInfo(dataObj: Map<*, *>): ShuffleInfo {
        val method = dataObj[KEY_METHOD] as? String
        val isShuffle = method?.equals(SHUFFLE_METHOD_TOKEN, ignoreCase = true) == true

        val shuffleNode = dataObj[KEY_SHUFFLE] as? Map<*, *> ?: return ShuffleInfo(
            isShuffle = isShuffle,
            numericId = null
        )

        // shuffle.id is used when it is all digits; the number 12345 becomes '12345'. An empty or
        // non-digit value falls through to decoding node_id.
        val explicitId = readScalarString(shuffleNode, "id")?.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
        val numericId = explicitId ?: decodeShuffleNodeId(readString(shuffleNode, KEY_NODE_ID))

        return ShuffleInfo(
            isShuffle = true,
            numericId = numericId,
        )
    }
    private fun extractVideoUrlsFromFallback(node: Any?): List<String> {
        val urls = mutableSetOf<String>()
        collectVideoUrlsRecursively(node, urls)
        // Returns URLs in lexicographic order, independent of the order the walk met them.
        return urls.sorted()
    }

    /**
     * Reads videos.video_list and returns its video-extension URLs, deduplicated and sorted
     * lexicographically; with equal prefixes, 'x.m3u8' precedes 'x.mp4'.
     */
    private fun extractVideoUrlsFromMainPath(dataObj: Map<*, *>): List<String> {
        val videos = dataObj["videos"] as? Map<*, *> ?: return emptyList()
        val videoList = videos["video_list"] as? Map<*, *> ?: return emptyList()

        return videoList.values
            .flatMap(::extractMediaUrlsFromNode)
            .filter(::isVideoUrl)
            .distinct()
            .sorted()
    }


    private fun fileStem(url: String): String =
        url.substringBefore('?').substringAfterLast('/').substringBeforeLast('.')

    /**
     * Drops repeated URLs and, if asked, keeps only the biggest same-stem group. It then orders by
     * ascending numeric quality, with null or non-numeric qualities after, 'originals' last and
     * the URL breaking ties.
     */
    private fun finalizeImageCandidates(
        candidates: List<PinImage>,
        keepWinningFilenameGroup: Boolean,
    ): List<PinImage> {
        val unique = candidates.distinctBy(PinImage::url)
        if (unique.isEmpty()) return emptyList()

        val narrowed = if (keepWinningFilenameGroup) {
            // groupBy keeps first-seen order and maxByOrNull keeps the first group on a size tie,
            // so a tie goes to the stem the walk met first.
            unique.groupBy { fileStem(it.url) }.maxByOrNull { it.value.size }?.value.orEmpty()
        } else unique

        return narrowed.sortedWith(
            compareBy<PinImage>(
                { qualitySortKey(it.parsedUrlQuality) },
                { it.url }
            )
        )
    }

    private fun isImageUrl(url: String): Boolean {
        // For 'a/b.v1/file', which has no dot after the last slash, the extension becomes
        // 'v1/file' and matches no set.
        val ext = url.substringBefore('?').substringAfterLast('.').lowercase()
        return ext in imageExtensions
    }

    private fun isVideoUrl(url: String): Boolean {
        val ext = url.substringBefore('?').substringAfterLast('.').lowercase()
        return ext in videoExtensions
    }

    /**
     * Example: qualities [originals, 736, 236] sort as [236, 736, originals]; null and non-numeric
     * values sit just before 'originals'.
     */
    private fun qualitySortKey(parsedQuality: String?): Int = when (parsedQuality) {
        null -> Int.MAX_VALUE - 1
        "originals" -> Int.MAX_VALUE
        else -> parsedQuality.toIntOrNull() ?: (Int.MAX_VALUE - 1)
    }

    /**
     * Numbers are truncated by toInt, so 236.9 becomes 236; numeric strings are parsed, and
     * anything else gives null.
     */
    private fun readInt(map: Map<*, *>, key: String): Int? = when (val value = map[key]) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

    /**
     * Like readString, but also renders numbers: the integer 42 reads as '42', while the double
     * 42.0 reads as '42.0' and then fails the digit check in extractShuffleInfo.
     */
    private fun readScalarString(map: Map<*, *>, key: String): String? =
        readString(map, key) ?: when (val value = map[key]) {
            is Number -> value.toString()
            else -> null
        }

    private fun readString(map: Map<*, *>, key: String): String? = when (val value = map[key]) {
        is String -> value
        is CharSequence -> value.toString()
        else -> null
    }

    /**
     * Prefers the cover slot's videos. If it has none, takes the first slot in order that has any,
     * and returns an empty list when no slot has videos.
     */
    private fun representativeVideoUrls(carousel: CarouselExtraction): List<String> {
        val coverWithVideo = coverSlotOrNull(carousel)?.videoUrls?.takeIf { it.isNotEmpty() }
        if (coverWithVideo != null) return coverWithVideo

        val firstVideo = carousel.slots.firstNotNullOfOrNull { slot ->
            slot.takeIf { it.videoUrls.isNotEmpty() }
        }
        return firstVideo?.videoUrls.orEmpty()
    }

    /**
     * slots holds the kept carousel slots in raw order; coverSlot is the slot at cover_index when
     * that slot was kept.
     */
    private data class CarouselExtraction(
        val slots: List<PinMediaSlot>,
        val coverSlot: PinMediaSlot?,
    )

    private data class ShuffleInfo(
        val isShuffle: Boolean,
        val numericId: String?,
    )

    /**
     * Two passes fill one insertion-ordered Set. Blank input returns an empty list at once, and an
     * exception ends only the pass it occurs in, keeping pins already added.
     */
    fun parse(responseBody: String, feedPath: String): List<Pin> {
        if (responseBody.isBlank() || feedPath.isBlank()) {
            sout("PinsParser.parse: blank input feedPath='${feedPath}'")
            return emptyList()
        }
        val pins = mutableSetOf<Pin>()
        /*Preferred way with JSONPath*/
        try {
            // Replaces each three-character sequence backslash-backslash-quote with
            // backslash-quote before parsing.
            val document = JsonPath.parse(responseBody.replace("\\\\\"", "\\\""), jsonPathSafeConfig)
            val result = document.read<Any?>(feedPath)
            if (result != null) {
                @Suppress("UNCHECKED_CAST")
                val pinDataList = when {
                    // A list result is parsed item by item, skipping non-map items and objects
                    // parse_single rejects; a single map result gives at most one pin.
                    result is List<*> -> result.mapNotNull { it as? Map<String, Any?> }.mapNotNull(::parse_single)
                    result is Map<*, *> -> result.let { parse_single(it as Map<String, Any?>)?.let(::listOf) }
                    else -> null
                }
                pinDataList?.let { pins.addAll(it.filterNotNull()) }
            }
        } catch (_: Exception) {}

        /*Fallback: using regex to find pin objects in the response*/
        try {
            // Collect numeric keys like "<14-22 digits>": and look up the objects stored under them
            val numericKeyIds = Regex("""\"(\d{14,22})\":""")
                .findAll(responseBody)
                .map { it.groups[1]!!.value }
                .toList()

            // For each numeric key, the second element of the first pair from
            // JsonWalker.findValues is taken as that object's JSON body; keys with no result are
            // skipped.
            val pinBodies = JsonWalker(responseBody)
                .let { walker -> numericKeyIds.mapNotNull { walker.findValues(it).firstOrNull()?.second } }

            // Each body is parsed on its own, so a malformed body or a null from parse_single
            // drops only that body.
            pinBodies
                .mapNotNull { body ->
                    runCatching {
                        val document = JsonPath.parse(body, jsonPathSafeConfig)
                        @Suppress("UNCHECKED_CAST")
                        parse_single(document.read<Any>("$") as Map<String, Any?>)
                    }.getOrNull()
                }
                .let(pins::addAll)

        } catch (_: Exception) {}

        sout("PinsParser: found: ${pins.size}")
        /**
         * distinctBy keeps the first Pin per id in insertion order, so a pin from the JsonPath
         * pass wins over one with the same id from the regex pass.
         */
        return pins
            .distinctBy(Pin::id)
    }

    /**
     * Keeps, in order, items that have item_type 1, are not hidden and have images under 'images',
     * skipping ids already seen. On failure it logs and returns the slots collected so far.
     */
    fun parseShuffleItems(responseBody: String): List<PinMediaSlot> {
        if (responseBody.isBlank()) return emptyList()
        val result = mutableListOf<PinMediaSlot>()
        try {
            val document = JsonPath.parse(
                responseBody.replace("\\\\\"", "\\\""),
                jsonPathSafeConfig
            )
            val items = document.read<Any?>(SHUFFLE_ITEMS_PATH) as? List<*> ?: return emptyList()
            val seenIds = LinkedHashSet<String>()
            for (item in items) {
                val itemMap = item as? Map<*, *> ?: continue
                // readInt accepts both the number 1 and the string '1'.
                if (readInt(itemMap, "item_type") != 1) continue
                // Only a boolean true hides an item; the string 'true' does not.
                if ((itemMap["settings"] as? Map<*, *>)?.get("is_hidden") == true) continue
                val images = extractImagesFromMainPath(itemMap)
                if (images.isEmpty()) continue
                val itemId = readString(itemMap, "id")
                if (itemId != null && !seenIds.add(itemId)) continue
                result += PinMediaSlot(
                    slotId = itemId,
                    images = images,
                    videoUrls = emptyList(),
                )
            }
        } catch (e: Exception) {
            sout("PinsParser.parseShuffleItems: failed: ${e.message}")
        }
        sout("PinsParser.parseShuffleItems: found: ${result.size}")
        return result
    }

    /**
     * Needs an 'id' and a type listed in hardcodingProvider's pinTokens, otherwise returns null;
     * any exception during extraction is logged and also gives null.
     */
    fun parse_single(dataObj: Map<String, Any?>):Pin?{
        try {
            val pinJsonDoc = JsonPath.parse(dataObj, jsonPathSafeConfig)
            val id = rootGetAlphaNumeric(pinJsonDoc, "id") ?: return null
            val type = getType(pinJsonDoc) ?: return null
            if (type !in hardcodingProvider.current.typeTokens.pinTokens) {
                return null
            }
            val carousel = extractCarouselSlots(dataObj)
            val shuffleInfo = extractShuffleInfo(dataObj)

            val images = if (TEST_FALLBACKS) {
                extractImagesFromFallback(dataObj)
            } else {
                val fromMain = extractImagesFromMainPath(dataObj)
                // Image source order: the fixed 'images' path; if that is empty and there is no
                // carousel, the recursive walk; otherwise the images of the cover slot or first
                // slot.
                when {
                    fromMain.isNotEmpty() -> fromMain
                    carousel.slots.isEmpty() -> extractImagesFromFallback(dataObj)
                    else -> coverSlotOrNull(carousel)?.images
                        ?: extractImagesFromFallback(dataObj)
                }
            }

            // With carousel slots, videos come only from them, possibly empty, and the top-level
            // videos path is not read; without slots, the fixed path is tried, then the recursive
            // walk.
            val videos = when {
                TEST_FALLBACKS -> extractVideoUrlsFromFallback(dataObj)

                carousel.slots.isNotEmpty() -> {
                    representativeVideoUrls(carousel)
                }

                else -> {
                    extractVideoUrlsFromMainPath(dataObj)
                        .takeIf { it.isNotEmpty() }
                        ?: extractVideoUrlsFromFallback(dataObj)
                }
            }

            // The cover comes from the final image list, whichever of the sources supplied it.
            val coverUrl = chooseCoverUrl(images)
            return Pin(
                id = id,
                coverImageUrl = coverUrl,
                images = images,
                videoUrls = videos,
                slots = carousel.slots,
                isShuffle = shuffleInfo.isShuffle,
                shuffleId = shuffleInfo.numericId
            )
        }catch (e: Exception){
            sout("PinsParser: skipped object. Exception: ${e.message}")
            return null
        }
    }
}

/*
 * Parses a plain pin and a carousel pin from raw JSON through Tools.parseResponse, then checks
 * which image and video URLs MediaPickers chooses for each quality, for the pin itself and for
 * each carousel slot.
 */
package io.norlero.pinboarddownloader.pinterest.utils

import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.downloading_engine.SourceKind
import io.norlero.pinboarddownloader.pinterest.ImageQuality
import io.norlero.pinboarddownloader.pinterest.PinterestFeedType
import org.junit.Assert.assertEquals
import org.junit.Test

class MediaPickersTest {
    private fun img(size: String, w: Int, h: Int, stem: String) =
        """"$size":{"url":"https://i.pinimg.com/$size/ab/$stem.jpg","width":$w,"height":$h}"""

    @Test
    fun pinMediaIsPickedByQualityAndKind() {
        val plain = """{"id":"p1","type":"pin","images":{${img("236x", 236, 354, "c1")},${img("736x", 736, 1104, "c1")},${img("originals", 1000, 1500, "c1")}},
            "videos":{"video_list":{"V_HLSV4":{"url":"https://v1.pinimg.com/videos/c1.m3u8"},"V_720P":{"url":"https://v1.pinimg.com/videos/c1_720.mp4"}}}}"""
        val carousel = """{"id":"p2","type":"pin","carousel_data":{"cover_index":0,"carousel_slots":[
            {"id":"s1","images":{${img("236x", 236, 300, "k1")},${img("564x", 564, 720, "k1")}}},
            {"id":"s2","images":{${img("236x", 236, 300, "k2")}},"videos":{"video_list":{"V_HLSV4":{"url":"https://v1.pinimg.com/videos/k2.m3u8"}}}}]}}"""
        val pins = Tools.parseResponse("[$plain,$carousel]", "$[*]", PinterestFeedType.PIN).filterIsInstance<Pin>()
        val (p1, p2) = pins

        fun pick(q: ImageQuality) = MediaPickers.chooseImageUrl(p1.images, q)!!.split("/")[3]
        assertEquals(listOf("originals", "736x", "236x"), listOf(pick(ImageQuality.HIGHEST), pick(ImageQuality.HIGH), pick(ImageQuality.LOW)))
        // This pin offers both an HLS playlist and a 720p MP4, and the expected pick is the MP4 as
        // a direct source.
        assertEquals("https://v1.pinimg.com/videos/c1_720.mp4" to SourceKind.Direct, MediaPickers.chooseVideoUrl(p1.videoUrls, p1.images))

        val (s1, s2) = p2.slots
        // Slot s1 offers only 236x and 564x, and MEDIUM is expected to give the 564x image.
        assertEquals("https://i.pinimg.com/564x/ab/k1.jpg", MediaPickers.chooseImageUrl(s1.images, ImageQuality.MEDIUM))
        assertEquals(null, MediaPickers.chooseVideoUrl(s1.videoUrls, s1.images))
        assertEquals("https://v1.pinimg.com/videos/k2.m3u8" to SourceKind.M3U8, MediaPickers.chooseVideoUrl(s2.videoUrls, s2.images))
        // The carousel pin's own videoUrls are expected to equal those of s2, its only slot with a
        // video.
        assertEquals(s2.videoUrls, p2.videoUrls)
    }
}

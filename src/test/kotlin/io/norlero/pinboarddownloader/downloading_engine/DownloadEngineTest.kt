/*
 * Exercises DownloadEngine and the HLS track resolver against MockWebServer routes.
 * FakeMediaProvider keeps Downloads rows as ContentValues in a list, where row id n sits at index
 * n - 1. It gives each inserted row a cache file that Robolectric's content resolver streams to
 * and from. The first test feeds the engine a closed channel of three requests and checks the
 * emitted events and the rows left behind. The second test serves a master playlist and media
 * playlists and checks which video and audio URLs resolvePinterestTrackUrls returns.
 */
package io.norlero.pinboarddownloader.downloading_engine

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore.Downloads
import android.provider.MediaStore.MediaColumns
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.norlero.pinboarddownloader.m3u8_utils.resolvePinterestTrackUrls
import java.io.File
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MediaStore's Downloads table as far as the engine uses it: rows in memory, files in the cache dir. */
class FakeMediaProvider : ContentProvider() {
    /**
     * Deleted rows stay in the list as empty ContentValues, so the ids of later rows never shift.
     */
    private val rows = mutableListOf<ContentValues>()
    /**
     * parseId takes the uri's trailing number, e.g. id 2 maps to index 1; an id beyond the list
     * size throws.
     */
    private fun row(uri: Uri) = rows[ContentUris.parseId(uri).toInt() - 1]
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    @Synchronized override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Stores a copy of the values, so later changes to the caller's object leave the row
        // alone; the new id equals the list size, so ids start at 1.
        rows += ContentValues(values)
        // Robolectric opens a row's streams through these suppliers (a file per row).
        val file = File(context!!.cacheDir, "media_${rows.size}")
        // Both suppliers open the same file, so the bytes written through a row's output stream
        // are what a later openInputStream on that uri reads.
        return ContentUris.withAppendedId(uri, rows.size.toLong()).also {
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(it) { file.outputStream() }
            shadowOf(context!!.contentResolver).registerInputStreamSupplier(it) { file.inputStream() }
        }
    }
    /**
     * Merges the given columns into the row and reports one row changed; selection and its args
     * are ignored.
     */
    @Synchronized override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 1.also { row(uri).putAll(v) }
    /**
     * Empties the row instead of removing it, which keeps later ids aligned; query then skips it
     * because its size is 0.
     */
    @Synchronized override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 1.also { row(uri).clear() }
    /**
     * Projection, selection and sort order are ignored: every non-empty row comes back with these
     * four columns in this fixed order, which is why callers read by index 0 to 3.
     */
    @Synchronized override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        android.database.MatrixCursor(arrayOf("_id", MediaColumns.DISPLAY_NAME, MediaColumns.RELATIVE_PATH, MediaColumns.IS_PENDING)).apply {
            rows.forEachIndexed { i, r -> if (r.size() > 0) addRow(arrayOf(i + 1, r.getAsString(MediaColumns.DISPLAY_NAME), r.getAsString(MediaColumns.RELATIVE_PATH), r.getAsInteger(MediaColumns.IS_PENDING))) }
        }
}

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class DownloadEngineTest {
    private val server = MockWebServer()
    private val client = OkHttpClient()

    @After fun stop() = server.shutdown()

    /**
     * Routes are matched on the full request path including the query, so "/i/b.png?x=1" is served
     * only for exactly that query; any other path gets 404.
     */
    private fun serve(routes: Map<String, MockResponse>) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = routes[request.path] ?: MockResponse().setResponseCode(404)
        }
        server.start()
    }

    /**
     * The bytes go through an okio Buffer so binary data reaches the client unchanged, with the
     * given Content-Type header.
     */
    private fun body(bytes: ByteArray, type: String) = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))

    @Test
    fun twoImagesSavedToMediaStoreAndOneFailure() = runBlocking {
        // 200 000 bytes whose values cycle through it.toByte(), so a truncated or reordered save
        // fails the byte comparison below.
        val jpg = ByteArray(200_000) { it.toByte() }
        val png = byteArrayOf(1, 2, 3)
        serve(mapOf("/i/a.jpg" to body(jpg, "image/jpeg"), "/i/b.png?x=1" to body(png, "image/png")))
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, "media")
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // As DownloadPipeline builds and drives it: its config, a channel read as a flow.
        val engine = DownloadEngine(context, client, DefaultHeadersProvider(mapOf("Referer" to "https://www.pinterest.com/")),
            DownloadConfig(maxConcurrency = 5, baseInitialDelayMs = 7000L, enableAdaptiveParallelTuning = false))
        // A capacity of 100 lets all three sends complete before anything reads; closing the
        // channel then ends the flow, so toList() returns once the engine has handled every
        // request.
        val channel = Channel<DownloadRequest>(100)
        channel.send(DownloadRequest(server.url("/i/a.jpg").toString(), suggestedFileNameNoExt = "pin_1", relativePath = "board"))
        channel.send(DownloadRequest(server.url("/i/b.png?x=1").toString(), relativePath = "board"))
        channel.send(DownloadRequest(server.url("/i/gone.jpg").toString(), relativePath = "board"))
        channel.close()
        val events = engine.download(channel.receiveAsFlow()).toList()

        // The unrouted "/i/gone.jpg" gets the dispatcher's 404 and is the only failed item.
        assertEquals(listOf(server.url("/i/gone.jpg").toString()), events.filterIsInstance<DownloadEvent.ItemFailed>().map { it.result.request.url })
        assertEquals(2, events.count { it is DownloadEvent.ItemCompleted })
        assertEquals(DownloadEvent.QueueProgress(3, null, 0), events.last())
        val saved = mutableMapOf<String, ByteArray>()
        context.contentResolver.query(Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { c ->
            while (c.moveToNext()) {
                // The request's relativePath "board" ends up as "Download/board/" in each row, and
                // no row is left pending.
                assertEquals("Download/board/", c.getString(2))
                assertEquals(0, c.getInt(3))
                val uri = ContentUris.withAppendedId(Downloads.EXTERNAL_CONTENT_URI, c.getLong(0))
                saved[c.getString(1)] = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            }
        }
        // The first file takes suggestedFileNameNoExt "pin_1" plus ".jpg". The second has no
        // suggested name and keeps the URL's last path segment without its query, "b.png".
        assertEquals(setOf("pin_1.jpg", "b.png"), saved.keys)
        assertEquals(jpg.toList(), saved["pin_1.jpg"]!!.toList())
        assertEquals(png.toList(), saved["b.png"]!!.toList())
    }

    @Test
    fun masterPlaylistPicksVariantAtOrBelowHeightAndItsDefaultAudio() {
        // The variants are listed out of height order, and group a2 has two renditions with only
        // "hi" marked DEFAULT=YES. The expected result therefore shows selection by height and by
        // DEFAULT, not by position.
        val master = """
            #EXTM3U
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a2",NAME="lo",AUTOSELECT=YES,DEFAULT=NO,URI="a2lo.m3u8"
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a2",NAME="hi",AUTOSELECT=YES,DEFAULT=YES,URI="a2hi.m3u8"
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a3",NAME="x",DEFAULT=YES,URI="a3.m3u8"
            #EXT-X-STREAM-INF:BANDWIDTH=500000,RESOLUTION=360x640,CODECS="avc1.4d401e,mp4a.40.2",AUDIO="a2"
            v360.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=4000000,RESOLUTION=1080x1920,AUDIO="a3"
            v1920.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=720x1280,AUDIO="a2"
            v1280.m3u8
        """.trimIndent()
        // Each media playlist has an EXT-X-MAP init segment and two byte-ranged segments, all
        // pointing at one file; that file's URL is what the resolver is expected to return.
        fun media(file: String) = MockResponse().setBody(
            "#EXTM3U\n#EXT-X-MAP:URI=\"$file\",BYTERANGE=\"800@0\"\n#EXTINF:4,\n#EXT-X-BYTERANGE:9000@800\n$file\n#EXTINF:4,\n#EXT-X-BYTERANGE:9000@9800\n$file\n#EXT-X-ENDLIST\n")
        // Only the chosen variant's playlist and the default audio's playlist are routed; a fetch
        // of v360, v1920, a2lo or a3 would get 404.
        serve(mapOf("/v/master.m3u8" to MockResponse().setBody(master), "/v/v1280.m3u8" to media("v1280.cmfv"), "/v/a2hi.m3u8" to media("../t/a2hi.cmfa")))

        // With 1500 as the limit, the variant heights are 640, 1920 and 1280. 1920 is over the
        // limit and 1280 is the highest left, so v1280 wins; its audio group a2 has "hi" as the
        // DEFAULT=YES rendition.
        val (video, audio) = resolvePinterestTrackUrls(client, server.url("/v/master.m3u8").toString(), 1500, emptyMap(), 10_000L)
        assertEquals(server.url("/v/v1280.cmfv").toString(), video)
        // "../t/a2hi.cmfa" resolves against "/v/a2hi.m3u8" to "/t/a2hi.cmfa", so segment URIs are
        // taken relative to their media playlist.
        assertEquals(server.url("/t/a2hi.cmfa").toString(), audio)
    }
}

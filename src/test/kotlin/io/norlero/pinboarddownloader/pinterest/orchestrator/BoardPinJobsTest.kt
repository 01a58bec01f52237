/*
 * Runs the board, section and pin jobs through PinterestJobOrchestrator against the data JobData
 * writes. Each run checks the files that land under Download/ and the final progress counters. It
 * also checks that a secret board and a non-Pinterest link fail to open, each with its own
 * AppError. Every test gets its own temporary data folder and a fresh TestHost, started before the
 * test and stopped after it.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator

import androidx.test.ext.junit.runners.AndroidJUnit4
import io.norlero.pinboarddownloader.TestHost
import io.norlero.pinboarddownloader.pinterest.other.AppError
import io.norlero.pinboarddownloader.pinterest.other.HomeErrorException
import io.norlero.pinboarddownloader.pinterest.other.HomeValidationReason
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

/** Issue 8: the board, section and pin jobs, and links that fail to open. */
@RunWith(AndroidJUnit4::class)
class BoardPinJobsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * JobData.write returns the folder it filled, so the data is in place before the server starts
     * on it.
     */
    @Before fun start() { TestHost.start(JobData.write(tmp.root)) }
    @After fun stop() = TestHost.stop()

    /**
     * The folder names the app gives the trips board's two sections, taken as they stand.
     */
    private val beach = "section__B_e_a_c_h__ed6c82cf"
    private val hills = "section__H_i_l_l_s__6c9e2484"
    /**
     * pin(11, "png") gives "pin_" + pinId(11) + ".png"; the extension follows the pin's image file
     * in JobData.
     */
    private fun pin(n: Int, ext: String) = "pin_${JobData.pinId(n)}.$ext"
    /** Every visible pin but 11: the related and the visually similar ones. */
    private val others = listOf(12 to "jpg", 13 to "png", 14 to "jpg", 15 to "png", 17 to "jpg", 21 to "png", 22 to "jpg").map { pin(it.first, it.second) }

    @Test
    fun boardClonedWithSectionsAsSubfolders() {
        // Sections become subfolders under the base "trips", with the board's own pins 11 and 12
        // at its top. saved() sorts, and "pin_" sorts before "section__", so the top-level files
        // come first.
        val p = runJob("${JobData.U}/ann/trips/", PinterestTaskSpec.Board(BoardTaskSpec.CloneStructured), "trips")
        assertEquals(listOf("trips/${pin(11, "png")}", "trips/${pin(12, "jpg")}", "trips/$beach/${pin(13, "png")}",
            "trips/$hills/${pin(14, "jpg")}", "trips/$hills/${pin(15, "png")}"), saved())
        // counters(5, 5): five pins found, five queued and completed, none failed.
        assertEquals(counters(5, 5), p)
    }

    @Test
    fun boardFlattened() {
        val p = runJob("${JobData.U}/ann/trips/", PinterestTaskSpec.Board(BoardTaskSpec.CloneFlattened), "flat")
        assertEquals(listOf(pin(11, "png"), pin(12, "jpg"), pin(13, "png"), pin(14, "jpg"), pin(15, "png")).map { "flat/$it" }, saved())
        assertEquals(counters(5, 5), p)
    }

    @Test
    fun onlyChosenSections() {
        // Only section 2, hills, is chosen, so just pins 14 and 15 are fetched and counted; the
        // board's own pins and the beach section are left out.
        val task = BoardTaskSpec.DownloadSpecificSections(setOf(JobData.sectionId(2)))
        val p = runJob("${JobData.U}/ann/trips/", PinterestTaskSpec.Board(task), "trips")
        assertEquals(listOf("trips/$hills/${pin(14, "jpg")}", "trips/$hills/${pin(15, "png")}"), saved())
        assertEquals(counters(2, 2), p)
    }

    @Test
    fun sectionPins() {
        // The section is opened by its slug under the board's URL, and its files go straight under
        // the base, with no section folder.
        val p = runJob("${JobData.U}/ann/trips/hills/", PinterestTaskSpec.Section(SectionTaskSpec.Pins), "hills")
        assertEquals(listOf("hills/${pin(14, "jpg")}", "hills/${pin(15, "png")}"), saved())
        assertEquals(counters(2, 2), p)
    }

    @Test
    fun onePin() {
        val p = runJob("${JobData.U}/pin/${JobData.pinId(11)}/", PinterestTaskSpec.Pin(PinTaskSpec.This), "one")
        assertEquals(listOf("one/${pin(11, "png")}"), saved())
        assertEquals(counters(1, 1), p)
    }

    @Test
    fun relatedPins() {
        val p = runJob("${JobData.U}/pin/${JobData.pinId(11)}/", PinterestTaskSpec.Pin(PinTaskSpec.RelatedPins), "one")
        assertEquals(others.map { "one/_r_e_l_a_t_e_d_p_i_n_s_/$it" }, saved())
        assertEquals(counters(7, 7), p)
    }

    @Test
    fun visuallySimilarPins() {
        // The related and visually similar runs save the same seven files, into different
        // subfolders, so only the folder name tells them apart.
        val p = runJob("${JobData.U}/pin/${JobData.pinId(11)}/", PinterestTaskSpec.Pin(PinTaskSpec.VisualPins), "one")
        assertEquals(others.map { "one/_v_i_s_u_a_l_l_y_s_i_m_i_l_a_r_p_i_n_s_/$it" }, saved())
        assertEquals(counters(7, 7), p)
    }

    @Test
    fun privateBoardFailsToOpen() {
        val url = "${JobData.U}/ann/hidden/"
        // open() gives a failed Result here; the cast throws if the failure is of another type,
        // which fails the test.
        val e = open(url).exceptionOrNull() as HomeErrorException
        // For the secret board the error is PrivateOrUnavailable, carrying the status text "HTTP
        // 404".
        assertEquals(AppError.Home.PrivateOrUnavailable(url, null, url, "HTTP 404"), e.error)
        // The same error is also published on homeError, and the mode is IDLE after the failed
        // open.
        assertEquals(e.error, orchestrator().homeError.value)
        assertEquals(JobMode.IDLE, orchestrator().mode.value)
    }

    @Test
    fun nonPinterestLinkIsRejected() {
        // A non-Pinterest host is reported as a Validation error, not as an unavailable page, and
        // the mode stays IDLE.
        val e = open("https://example.com/ann/trips/").exceptionOrNull() as HomeErrorException
        assertEquals(AppError.Home.Validation(HomeValidationReason.NOT_PINTEREST_LINK), e.error)
        assertEquals(JobMode.IDLE, orchestrator().mode.value)
    }
}

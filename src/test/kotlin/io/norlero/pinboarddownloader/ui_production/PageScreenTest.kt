/*
 * Drives the board Page through five runs in one test, in an order that later steps depend on.
 * Each run saves under its own folder, and ended keeps only the files under that folder, so files
 * from earlier runs never enter a later check. The failures set on the TestHost server before the
 * stop run stay in place for the retry run, which therefore first ends with two failed items.
 */
package io.norlero.pinboarddownloader.ui_production

import android.content.Context
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.norlero.pinboarddownloader.MainActivity
import io.norlero.pinboarddownloader.R
import io.norlero.pinboarddownloader.TestHost
import io.norlero.pinboarddownloader.pinterest.orchestrator.JobData
import io.norlero.pinboarddownloader.pinterest.orchestrator.saved
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

/** Issue 11: the Page screen's runs on board trips (JobData), each opened from Home and ended with back. */
@RunWith(AndroidJUnit4::class)
class PageScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @After fun done() = TestHost.stop()

    private fun text(id: Int, vararg args: Any) = ApplicationProvider.getApplicationContext<Context>().getString(id, *args)
    private fun shown(t: String) = compose.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 30 seconds; waitUntil throws if the text never appears.
     */
    private fun waitFor(t: String) = compose.waitUntil(30_000) { shown(t) }
    /**
     * Takes the first match and scrolls it into view before clicking, since a text can appear more
     * than once and the target may be off screen.
     */
    private fun click(t: String) = compose.onAllNodes(hasText(t)).onFirst().performScrollTo().performClick()

    /** Opens trips from Home and, on its Page, sets the save folder. */
    private fun openTrips(folder: String) {
        // onNode needs exactly one editable field, which here is the board URL box on Home.
        compose.onNode(hasSetTextAction()).performTextReplacement("${JobData.U}/ann/trips/")
        click(text(R.string.start_button))
        waitFor(text(R.string.task_board_full_clone))
        compose.onNode(hasSetTextAction()).performTextReplacement(folder)
    }

    /** Waits for the run's end, checks the counts shown, goes back Home and gives the files saved under [folder]. */
    private fun ended(folder: String, done: Int): List<String> {
        waitFor("back")
        assertFalse(shown("stop"))
        // Both the found line and the downloaded line must show the expected count, for example
        // the found prefix followed by 5 after a full clone.
        listOf(R.string.found_prefix, R.string.downloaded_prefix).forEach { waitFor("${text(it)} $done") }
        click("back")
        waitFor(text(R.string.start_button))
        // Regex("") matches before every character and at the end. So "full" becomes "_f_u_l_l_",
        // and dir is "_f_u_l_l_/".
        val dir = folder.replace(Regex(""), "_") + "/" // the folder as PageController makes it a path
        return saved().filter { it.startsWith(dir) }.map { it.removePrefix(dir) }
    }

    private fun pin(n: Int, ext: String) = "pin_${JobData.pinId(n)}.$ext"
    /**
     * The Hills section's directory: the name "Hills" interleaved with underscores the same way,
     * between a section prefix and a fixed suffix.
     */
    private val hills = "section__H_i_l_l_s__6c9e2484"

    @Test
    fun everyRunOfTheBoardPage() {
        val data = JobData.write(tmp.root)
        val standIn = TestHost.start(data)
        ActivityScenario.launch(MainActivity::class.java)
        // All five expected paths: two pins at the board root, one in the Beach section and two in
        // Hills. Each is named from JobData.pinId and its extension.
        val all = listOf(pin(11, "png"), pin(12, "jpg"), "section__B_e_a_c_h__ed6c82cf/${pin(13, "png")}",
            "$hills/${pin(14, "jpg")}", "$hills/${pin(15, "png")}")

        // Full clone: the board's five files, and the progress shows them.
        openTrips("full")
        click(text(R.string.task_board_full_clone))
        assertEquals(all, ended("full", 5).sorted())

        // Explore: two pins ticked, two downloaded.
        openTrips("picked")
        click(text(R.string.explore_select_pins))
        val grid = compose.onNode(hasScrollToIndexAction())
        // The grid fills asynchronously, so the clicks wait until it has at least the two children
        // that are ticked below.
        compose.waitUntil(30_000) { grid.onChildren().fetchSemanticsNodes().size >= 2 }
        grid.onChildAt(0).performClick()
        grid.onChildAt(1).performClick()
        compose.onNode(hasText(text(R.string.explore_download_count, 2))).performClick() // the explorer does not scroll
        assertEquals(2, ended("picked", 2).size)

        // Chosen sections, after the explore run: only hills, with no explorer.
        openTrips("chosen")
        click(text(R.string.task_board_download_specific_sections))
        click("Hills")
        click(text(R.string.page_button_download))
        assertEquals(all.takeLast(2), ended("chosen", 2).sorted())

        // The sections' feed fails: stop during the run ends it as stopped.
        standIn.failures["BoardSectionPinsResource"] = Int.MAX_VALUE
        openTrips("stopped")
        click(text(R.string.task_board_full_clone))
        waitFor("stop")
        click("stop")
        waitFor(text(R.string.run_stopped))
        waitFor("back")
        assertFalse(shown("stop"))
        click("back")

        // Retry failed, once the stand-in serves the sections again, downloads them.
        openTrips("retried")
        click(text(R.string.task_board_full_clone))
        // Waiting for the label with a count of 2 makes sure the run has ended with failures
        // before the failures are cleared.
        waitFor(text(R.string.page_retry_failed_items, 2))
        standIn.failures.clear()
        click(text(R.string.page_retry_failed_items, 2))
        assertEquals(all, ended("retried", 5).sorted())
    }
}

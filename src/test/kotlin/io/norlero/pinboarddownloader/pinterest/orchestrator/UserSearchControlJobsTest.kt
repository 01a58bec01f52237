/*
 * Drives the user and search jobs and the control calls of PinterestJobOrchestrator against the
 * JobData set, checking saved files and counters. It keeps the PinterestStandIn that
 * TestHost.start returns, so tests can fill its failures and delays maps before opening a page.
 * Those maps are keyed by resource or file name and make harvests fail or slow down. The control
 * tests then call confirmExplorer, retryFailed, stopDiscovery, stopRun or resetSession. Each call
 * follows a waitFor on the state it expects.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator

import androidx.test.ext.junit.runners.AndroidJUnit4
import io.norlero.pinboarddownloader.TestHost
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.orchestrator.JobData.U
import io.norlero.pinboarddownloader.pinterest.orchestrator.JobData.boardId
import io.norlero.pinboarddownloader.pinterest.orchestrator.JobData.pinId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import pinterest_standin.PinterestStandIn

/** Issue 9: the user and search jobs, explore mode, retry and stopping. */
@RunWith(AndroidJUnit4::class)
class UserSearchControlJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var standIn: PinterestStandIn

    @Before fun start() { standIn = TestHost.start(JobData.write(tmp.root)) }
    @After fun stop() = TestHost.stop()

    /**
     * In JobData, pins 12, 14, 17 and 22 have .jpg images and the others .png.
     */
    private fun pin(n: Int) = "pin_${pinId(n)}." + if (n in setOf(12, 14, 17, 22)) "jpg" else "png"
    /**
     * This is the folder name a user job gives the trips board; board-job tests swap it for their
     * base "trips".
     */
    private val trips = "board__T_r_i_p_s__f1d3890a"
    private val tripsFiles = listOf("$trips/${pin(11)}", "$trips/${pin(12)}", "$trips/section__B_e_a_c_h__ed6c82cf/${pin(13)}",
        "$trips/section__H_i_l_l_s__6c9e2484/${pin(14)}", "$trips/section__H_i_l_l_s__6c9e2484/${pin(15)}")
    /**
     * created_pins holds all six of the first user's visible pins, 11 to 15 and 17, but not pin 16
     * from the secret board.
     */
    private val created = listOf(11, 12, 13, 14, 15, 17).map { "created_pins/${pin(it)}" }
    private val food = "board__F_o_o_d__1c8ead55/${pin(17)}"
    private fun cloneRun(o: PinterestJobOrchestrator, options: PinterestDownloadOptions = PinterestDownloadOptions()) =
        o.startRun(PinterestExecutionSpec(PinterestTaskSpec.Board(BoardTaskSpec.CloneStructured), options, "trips"))

    @Test
    fun userCreatedPins() {
        val p = runJob("$U/ann/", PinterestTaskSpec.User(UserTaskSpec.CreatedPins), "ann")
        assertEquals(created.map { "ann/$it" }, saved())
        assertEquals(counters(6, 6), p)
    }

    @Test
    fun userFullBackup() {
        val p = runJob("$U/ann/", PinterestTaskSpec.User(UserTaskSpec.FullClone), "ann")
        // 12 files: one from food, five from trips with its sections, and six in created_pins.
        // Sorted, "board__F" comes before "board__T", which comes before "created_pins".
        assertEquals((listOf(food) + tripsFiles + created).map { "ann/$it" }, saved())
        // pinsDiscovered is left out: the user flow publishes each harvest's own running count.
        assertEquals(counters(0, 12), p.copy(pinsDiscovered = 0))
    }

    @Test
    fun userChosenBoards() {
        // Only board 4, food, is chosen, so its one pin is the only file saved.
        val p = runJob("$U/ann/", PinterestTaskSpec.User(UserTaskSpec.SelectBoards(setOf(boardId(4)))), "ann")
        assertEquals(listOf("ann/$food"), saved())
        assertEquals(counters(1, 1), p)
    }

    @Test
    fun searchPins() {
        // Only pins 11 and 21 have "sea" in their JobData titles, and only they are saved.
        val p = runJob("$U/search/pins/?q=sea", PinterestTaskSpec.Search(SearchTaskSpec.Pins), "found")
        assertEquals(listOf("found/${pin(11)}", "found/${pin(21)}"), saved())
        assertEquals(counters(2, 2), p)
    }

    @Test
    fun searchBoardsTakesTheChosenBoards() {
        val o = openReady("$U/search/boards/?q=sea")
        // Trips and Cats are the boards whose descriptions contain "sea", listed in this order.
        assertEquals(listOf("Trips", "Cats"), o.boards.value.map { it.name })
        val p = runTo(PinterestTaskSpec.Search(SearchTaskSpec.Boards(setOf(boardId(3)))), "found")
        // Choosing board 3 saves its pins 21 and 22 into a board folder under the base.
        assertEquals(listOf(pin(21), pin(22)).map { "found/board__C_a_t_s__3c4b53bf/$it" }, saved())
        assertEquals(counters(2, 2), p)
    }

    @Test
    fun exploreDownloadsOnlyTheConfirmedItems() {
        val o = openReady("$U/ann/trips/")
        cloneRun(o, PinterestDownloadOptions(exploreMode = true))
        // With exploreMode the run pauses in EXPLORING with the five found items. The wait also
        // needs finding to be over, so the list is complete.
        waitFor("explorer") { o.mode.value == JobMode.EXPLORING && !o.progress.value.isFinding && o.explorerItems.value.size == 5 }
        // Only the confirmed pins, 11 and 14, are downloaded.
        o.confirmExplorer(o.explorerItems.value.filter { it.pin.id == pinId(11) || it.pin.id == pinId(14) })
        waitFor("run end") { o.progress.value.runEnded }
        assertEquals(listOf(tripsFiles[0], tripsFiles[3]).map { it.replace(trips, "trips") }, saved())
        // Five pins found, but only two queued and completed.
        assertEquals(counters(5, 2), o.progress.value)
    }

    /** retryFailed re-runs the harvests that failed (their feeds here); a media answer failing once is retried by the engine. */
    @Test
    fun retryFailedHarvestsWhatFailedOnceItAnswers() {
        // The section feeds fail 1000 times, so both section harvests stay failed until the map is
        // cleared; the single p01.png failure is absorbed by the engine's retry.
        standIn.failures["BoardSectionPinsResource"] = 1000
        standIn.failures["p01.png"] = 1
        val o = openReady("$U/ann/trips/")
        cloneRun(o)
        // A retryPendingCount of 2 matches the two section harvests that failed.
        val offered = { o.progress.value.let { it.retryPendingCount == 2 && !it.isRetrying && !it.runEnded } }
        // Offered once the automatic pass is over too: it holds for a while.
        waitFor("retry offered") { offered() && (1..10).all { Thread.sleep(50); offered() } }
        // Before the retry only the board's own pins 11 and 12 are saved, and pin 11's image
        // arrives despite its one failure.
        assertEquals(tripsFiles.take(2).map { it.replace(trips, "trips") }, saved())
        // The failures are cleared first, so the re-run harvests succeed.
        standIn.failures.clear()
        o.retryFailed()
        waitFor("run end") { o.progress.value.runEnded }
        assertEquals(tripsFiles.map { it.replace(trips, "trips") }, saved())
        assertEquals(counters(5, 5), o.progress.value)
    }

    @Test
    fun stopDiscoveryKeepsTheBoardsFoundSoFar() {
        // Each boards page answers after 600 ms, so discovery can be stopped while it is still
        // going.
        standIn.delays["BoardsResource"] = 600
        val o = orchestrator()
        open("$U/bob/").getOrThrow()
        // Discovery is stopped once at least 2 boards are in, yet the final count is 4, so boards
        // that arrive after the call are kept too.
        waitFor("first boards") { o.discoveryCount.value >= 2 }
        o.stopDiscovery()
        waitFor("ready") { o.mode.value == JobMode.READY }
        // Cats comes first, then the Box boards in order; Box 8 and Box 9 are never listed.
        assertEquals(listOf("Cats", "Box 5", "Box 6", "Box 7"), o.boards.value.map { it.name })
        assertEquals(4, o.discoveryCount.value)
    }

    @Test
    fun stopRunInTheMiddleOfARun() {
        // Both delays are 800 ms, so the run is stopped while its first downloads and the section
        // harvests are still waiting.
        standIn.delays["pinimg"] = 800
        standIn.delays["BoardSectionPinsResource"] = 800
        val o = openReady("$U/ann/trips/")
        cloneRun(o)
        waitFor("queued") { o.progress.value.downloadsQueued >= 2 }
        o.stopRun()
        // The sleep outlasts the 800 ms delays, so any download still going would have landed
        // before the checks.
        Thread.sleep(1200)
        assertEquals(emptyList<String>(), saved())
        // After stopRun the mode is still EXECUTING, and the counters show two queued, none
        // completed and wasStopped set.
        assertEquals(JobMode.EXECUTING, o.mode.value)
        assertEquals(counters(2, 0).copy(downloadsQueued = 2, wasStopped = true), o.progress.value)
    }

    @Test
    fun resetSessionGoesBackToIdle() {
        val o = openReady("$U/ann/trips/")
        // The checks follow the call with no wait: mode, counters, page info and sections are
        // already reset when resetSession returns.
        o.resetSession()
        assertEquals(JobMode.IDLE, o.mode.value)
        assertEquals(ProgressCounters(), o.progress.value)
        assertNull(o.pageInfo.value)
        assertEquals(emptyList<Any>(), o.sections.value)
        // A new session opens and runs after the reset.
        assertEquals(counters(1, 1), runJob("$U/pin/${pinId(11)}/", PinterestTaskSpec.Pin(PinTaskSpec.This), "one"))
        assertEquals(listOf("one/${pin(11)}"), saved())
    }
}

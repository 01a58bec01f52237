/*
 * Writes the data that PinterestStandIn serves to the job tests, and wraps the orchestrator calls
 * those tests repeat. write() fills users, boards, sections and pins JSON files and copies the
 * media folder. The free functions fetch the orchestrator from Koin and drive it. open() starts a
 * session and waits for page info, openReady() also waits for READY, and runTo() starts a run and
 * waits for its end. Every wait polls while idling the main looper, so main-thread work keeps
 * running while the test thread waits.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator

import com.google.gson.Gson
import io.norlero.pinboarddownloader.TestHost
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import java.io.File
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.koin.java.KoinJavaComponent
import org.robolectric.shadows.ShadowLooper

/**
 * A small Pinterest for the job tests, written as the stand-in's data folder: user ann has board trips
 * (own pins 11, 12; section beach: 13; section hills: 14, 15), board food (17) and the secret board
 * hidden (16); user bob has board cats (21, 22) and five empty boards. Below: the steps the job tests
 * take through the orchestrator.
 */
object JobData {
    const val U = "https://www.pinterest.com"
    /**
     * section is null for pins outside sections. created_at uses day n % 28 + 1, e.g. pin 22 gives
     * 23, so the day always stays between 1 and 28.
     */
    private fun pin(n: Int, board: Int, image: String, section: Int? = null, title: String = "pin $n") =
        mapOf("id" to pinId(n), "board" to boardId(board), "section" to section?.let(::sectionId),
            "title" to title, "image" to image, "created_at" to "2024-01-${n % 28 + 1}T10:00:00Z")

    /**
     * Each id is a fixed prefix followed by n's digits, so different n give different ids; board
     * and section ids follow the same pattern with other prefixes.
     */
    fun pinId(n: Int) = "7000000000000000$n"
    fun sectionId(n: Int) = "90000000000000$n"
    fun boardId(n: Int) = "80000000000000$n"

    fun write(dir: File): File = dir.apply {
        val g = Gson()
        File(this, "users.json").writeText(g.toJson(listOf(
            mapOf("id" to "60000000000000001", "username" to "ann", "full_name" to "Ann Lee"),
            mapOf("id" to "60000000000000002", "username" to "bob", "full_name" to "Bob Ray"))))
        File(this, "boards.json").writeText(g.toJson(listOf(
            mapOf("id" to boardId(1), "owner" to "ann", "slug" to "trips", "name" to "Trips", "description" to "sea and hills"),
            mapOf("id" to boardId(2), "owner" to "ann", "slug" to "hidden", "name" to "Hidden", "privacy" to "secret"),
            mapOf("id" to boardId(3), "owner" to "bob", "slug" to "cats", "name" to "Cats", "description" to "cats by the sea"),
            mapOf("id" to boardId(4), "owner" to "ann", "slug" to "food", "name" to "Food")) +
            (5..9).map { mapOf("id" to boardId(it), "owner" to "bob", "slug" to "box$it", "name" to "Box $it") }))
        File(this, "sections.json").writeText(g.toJson(listOf(
            mapOf("id" to sectionId(1), "board" to boardId(1), "slug" to "beach", "title" to "Beach"),
            mapOf("id" to sectionId(2), "board" to boardId(1), "slug" to "hills", "title" to "Hills"))))
        File(this, "pins.json").writeText(g.toJson(listOf(
            pin(11, 1, "p01.png", title = "Blue sea"), pin(12, 1, "p02.jpg"), pin(13, 1, "p03.png", 1),
            pin(14, 1, "p04.jpg", 2), pin(15, 1, "p05.png", 2), pin(16, 2, "p08.png"), pin(17, 4, "p09.jpg"),
            pin(21, 3, "p06.png", title = "Cat on sea wall"), pin(22, 3, "p07.jpg"))))
        // The source path is relative, so it resolves against the working directory; the image
        // names in pins.json refer to files in this folder.
        File("stubs/sample-data/media").copyRecursively(File(this, "media"))
    }
}

/** Polls [done] while the main looper runs, for up to 30 s. */
fun waitFor(what: String, done: () -> Boolean) {
    // The deadline is 30 000 ms from now; once it passes with done() still false, check throws
    // IllegalStateException naming what was awaited.
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Each turn runs posted main-thread work that may be what makes done() true; the 20 ms
        // sleep leaves time to background threads.
        ShadowLooper.idleMainLooper(); Thread.sleep(20)
    }
}

fun orchestrator(): PinterestJobOrchestrator = KoinJavaComponent.get(PinterestJobOrchestrator::class.java)

/** openSession -> awaitPageInfoReady; the snapshot or the failure. */
@OptIn(DelicateCoroutinesApi::class)
fun open(url: String): Result<PageInfoSnapshot> {
    val o = orchestrator()
    o.openSession(url)
    // awaitPageInfoReady suspends, so it runs in GlobalScope on a background thread while this
    // thread pumps the looper. runCatching turns its failure into a failed Result.
    val ready = GlobalScope.async { runCatching { o.awaitPageInfoReady() } }
    waitFor("page info") { ready.isCompleted }
    // getCompleted is only allowed once the Deferred is done, which the wait above ensures.
    return ready.getCompleted()
}

/** Opens [url] and waits for READY, where the page offers its run. */
fun openReady(url: String): PinterestJobOrchestrator = orchestrator().also { o ->
    open(url).getOrThrow()
    // A second wait is needed, since page info being ready does not by itself mean the mode is
    // READY.
    waitFor("ready") { o.mode.value == JobMode.READY }
}

/** Runs [task] into [base] on the open page and waits for the run's end. */
fun runTo(task: PinterestTaskSpec, base: String, options: PinterestDownloadOptions = PinterestDownloadOptions()): ProgressCounters {
    val o = orchestrator()
    o.startRun(PinterestExecutionSpec(task, options, base))
    // runEnded marks the run's end; the counters are read once, at that moment.
    waitFor("run end") { o.progress.value.runEnded }
    return o.progress.value
}

/**
 * The orchestrator that openReady returns is not used, since runTo looks it up again.
 */
fun runJob(url: String, task: PinterestTaskSpec, base: String) = openReady(url).let { runTo(task, base) }

/** The saved files' paths under Download/, sorted. */
fun saved() = TestHost.savedFiles().keys.map { it.removePrefix("Download/") }.sorted()

/**
 * downloadsQueued is done + failed, so counters(5, 2) means five found, two queued, two completed
 * and none failed.
 */
fun counters(found: Int, done: Int, failed: Int = 0) =
    ProgressCounters(hasStarted = true, runEnded = true, pinsDiscovered = found, downloadsQueued = done + failed,
        downloadsCompleted = done, downloadsFailed = failed)

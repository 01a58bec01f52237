/*
 * Drives the app under Robolectric from system properties: run starts TestHost over a data
 * directory and launches MainActivity, either directly or through IntentRouterActivity carrying a
 * shared text. It then replays each parsed action against the Compose semantics tree. Every step,
 * including an implicit first "start" step that waits for the link field, is followed by one
 * settled second, a printout of all texts reachable from the roots, and a PNG composed from every
 * shown window. The compose rule owns no activity, so ActivityScenario supplies it, and done stops
 * TestHost afterwards.
 */
package io.norlero.pinboarddownloader

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowManager.LayoutParams
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app from the command line as a user would (README, "Run the app"); not a test, so the
 * suite skips it. The host's part only: the stand-in over -Ddata, MainActivity as Android launches it
 * (or, with -Dshare=TEXT, IntentRouterActivity as another app shares TEXT), then each of -Dactions
 * (";"-separated): `type:TEXT` into the link field, `tap:TEXT` the control showing TEXT (or described
 * so; else the part TEXT of a text), `pick:N` the N-th item of the explorer grid, `end` waits until
 * the run ends, `back`, `wait` (or `wait:TEXT` until TEXT shows). After each it prints the screen's
 * texts and writes NN-action.png into -Dshots; at the end the saved files.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class AppLauncher {
    /**
     * An empty rule attaches to whichever activity ActivityScenario launches, which lets run
     * choose between the two launch routes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * JUnit runs this even when an action throws, so TestHost is stopped either way.
     */
    @After fun done() = TestHost.stop()

    /**
     * hasText without substring matches a node's whole text, not part of it.
     */
    private fun shown(t: String) = compose.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()
    /**
     * A failed wait is swallowed: after 120 s it prints a note and the run moves on, so the next
     * screenshot shows where the app stalled.
     */
    private fun until(what: String, ok: () -> Boolean) =
        try { compose.waitUntil(120_000, ok) } catch (e: Throwable) { println("  (gave up waiting for $what)") }

    /** Lets the app run on (main looper and clock included) for [s] seconds. */
    private fun settle(s: Int) = System.nanoTime().let { t -> until("") { System.nanoTime() - t > s * 1e9 } }

    /** Every window as the screen shows it (the activity, then dialogs over their dim), drawn by Robolectric's native graphics. */
    private fun screen(): Bitmap {
        // Reads WindowManagerGlobal's private views and params lists by reflection; they are
        // parallel lists, one entry per added window in add order.
        val windows = Class.forName("android.view.WindowManagerGlobal").let { c -> c.getMethod("getInstance").invoke(null).let { g ->
            listOf("mViews", "mParams").map { n -> c.getDeclaredField(n).apply { isAccessible = true }.get(g) as List<*> } } }
        // Hidden and zero-width windows are dropped; the first one left, the activity, sets the
        // bitmap size, so at least one window must be shown.
        val shown = (windows[0] zip windows[1]).map { (v, p) -> v as View to p as LayoutParams }.filter { it.first.isShown && it.first.width > 0 }
        val bmp = Bitmap.createBitmap(shown[0].first.width, shown[0].first.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        shown.forEach { (v, p) ->
            if (p.flags and LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((p.dimAmount * 255).toInt(), 0, 0, 0))
            // Gravity.apply places the window inside the screen bounds, e.g. a centered 300x200 px
            // dialog on the 786x1702 px screen lands at left 243, top 751.
            val at = Rect().also { Gravity.apply(p.gravity, v.width, v.height, Rect(0, 0, bmp.width, bmp.height), p.x, p.y, it) }
            // save and restore keep one window's translation from shifting the next.
            canvas.save(); canvas.translate(at.left.toFloat(), at.top.toFloat()); v.draw(canvas); canvas.restore()
        }
        return bmp
    }

    /** The control showing [t] or described as [t]; else the part [t] of a text, where the text's layout puts it. */
    private fun tap(t: String) {
        // The wait also accepts a substring match, so the text-part case below ends it too.
        until(t) { compose.onAllNodes(hasText(t, substring = true) or hasContentDescription(t)).fetchSemanticsNodes().isNotEmpty() }
        val control = compose.onAllNodes(hasText(t) or hasContentDescription(t))
        // performScrollTo fails when nothing scrollable holds the node, hence runCatching; the
        // empty let makes the return Unit.
        if (control.fetchSemanticsNodes().isNotEmpty()) return control.onFirst().apply { runCatching { performScrollTo() } }.performClick().let {}
        val text = compose.onAllNodes(hasText(t, substring = true)).onFirst().apply { runCatching { performScrollTo() } }
        // The GetTextLayoutResult action fills the list with the node's current text layout.
        val layout = mutableListOf<TextLayoutResult>().also { text.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it) }[0]
        val from = layout.layoutInput.text.indexOf(t)
        // Boxes of the first and last character of the first occurrence; the click lands at the
        // middle of their span.
        val (a, b) = layout.getBoundingBox(from) to layout.getBoundingBox(from + t.length - 1)
        text.performTouchInput { click(Offset((a.left + b.right) / 2, (a.top + b.bottom) / 2)) }
    }

    /**
     * Depth-first: a field's editable text in brackets, then the node's texts, then its
     * children's.
     */
    private fun texts(n: SemanticsNode): List<String> =
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.children.flatMap { texts(it) }

    @Test
    fun run() {
        TestHost.start(File(System.getProperty("data", "stubs/sample-data")))
        val shots = File(System.getProperty("shots", "target/shots")).apply { mkdirs() }
        // Only files named like NN-word.png are removed, so other files in the directory stay.
        shots.listFiles { f -> f.name.matches(Regex("\\d\\d-\\w+\\.png")) }?.forEach { it.delete() } // an earlier run's
        val share = System.getProperty("share")?.let { Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it) }
        val app = if (share == null) ActivityScenario.launch(MainActivity::class.java) else {
            Robolectric.buildActivity(IntentRouterActivity::class.java, share).setup() // it hands the link on to MainActivity
            // nextStartedActivity yields the intent the router started, which is launched as the
            // MainActivity scenario.
            ActivityScenario.launch<MainActivity>(shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity)
        }
        // Empty parts are dropped, so a trailing or doubled ";" is harmless.
        val actions = System.getProperty("actions", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        (listOf("start") + actions).forEachIndexed { i, action ->
            val (verb, arg) = (action.split(':', limit = 2) + "").let { it[0] to it[1] }
            when (verb) {
                "start" -> until("the first screen") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
                "type" -> compose.onNode(hasSetTextAction()).performTextReplacement(arg)
                "tap" -> tap(arg)
                "pick" -> compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollToIndexAction())).let { items ->
                    until("item $arg") { items.fetchSemanticsNodes().size >= arg.toInt() }; items[arg.toInt() - 1].performClick() }
                "end" -> until("the run's end") { shown("back") && !shown("stop") }
                "back" -> app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "wait" -> if (arg.isEmpty()) settle(2) else until(arg) { shown(arg) }
                else -> error("unknown action '$action': use type:, tap:, pick:, end, back, wait")
            }
            // One second of settling lets the action's effects show before texts and the picture
            // are captured.
            settle(1)
            println("== ${i}. $action")
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) }.forEach { println("  $it") }
            // e.g. step 3 with verb tap writes 03-tap.png, a name the cleanup above matches on the
            // next run.
            val png = File(shots, "%02d-%s.png".format(i, verb))
            png.outputStream().use { screen().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  -> $png")
        }
        println("== saved files")
        // Sorted by name so the listing is stable between runs.
        TestHost.savedFiles().toSortedMap().forEach { (name, bytes) -> println("  $name  ${bytes.size} bytes") }
    }
}

package io.norlero.pinboarddownloader

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.norlero.pinboarddownloader.utils.TimeTrust
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app (not a test; surefire's default run skips it): MyApplication and MainActivity under
 * Robolectric, with the Pinterest stand-in over a data folder (-Dpinboard.data, default
 * stubs/sample-data) and the setting that points the app at it; prints the texts on screen.
 *
 *     mvn -B -o test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AndroidJUnit4::class)
class AppLauncher {
    private val ui = createEmptyComposeRule()
    @get:Rule val rules: RuleChain =
        RuleChain.outerRule(TestHost.rule(File(System.getProperty("pinboard.data", "stubs/sample-data")))).around(ui)

    @Test fun launch() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Start-up settles once the trusted time (asked of the stand-in) is in.
            ui.waitUntil(20_000) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); TimeTrust.hasServerTime() }
            ui.waitForIdle()
            println(screenTexts().joinToString("\n", "--- on screen ---\n"))
        }
    }

    /** The texts on screen, in the order of the Compose semantics tree: texts, field contents, icon labels. */
    private fun screenTexts(): List<String> =
        ui.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).flatMap(::texts)

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }?.let { "[$it]" }) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" } +
            n.children.flatMap(::texts)
}

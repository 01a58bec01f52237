/*
 * Runs the app end to end under Robolectric, each test class in a fresh process, with TestHost's
 * rule wrapped around an empty compose rule. Each test launches MainActivity through
 * ActivityScenario, finds Compose nodes by resource strings, and polls with until, which idles the
 * main looper 100 ms per poll. The polls wait for controller and settings flows such as
 * PageController.mode, HomeController.is_dark and settings_a_obj to reach the expected state.
 */
package io.norlero.pinboarddownloader

import android.app.Application
import android.app.LocaleManager
import android.content.Intent
import android.webkit.CookieManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ramcosta.composedestinations.generated.destinations.ExamplespageDestination
import io.norlero.pinboarddownloader.auth.AuthCookieStore
import io.norlero.pinboarddownloader.pinterest.orchestrator.JobMode
import io.norlero.pinboarddownloader.settings.SettingsA
import io.norlero.pinboarddownloader.settings.settings_a_obj
import io.norlero.pinboarddownloader.ui_production.controller.HomeController
import io.norlero.pinboarddownloader.ui_production.controller.PageController
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The app as a user starts it: MainActivity (MyApplication, the Pinterest stand-in) from Home. */
@RunWith(NewProcessRunner::class)
class AppStartTest {
    private val ui = createEmptyComposeRule()
    /**
     * As the outer rule, TestHost is up before the compose rule starts and stops only after it
     * ends.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(TestHost.rule()).around(ui)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val board = "https://www.pinterest.com/sampleuser/mobile-wallpaper/"
    /**
     * Kept so close can shut the activity; it stays null when a test never calls launch.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
    }
    @After fun close() { scenario?.close() }

    /** Waits (moving the main looper's clock) until [done]. */
    private fun until(done: () -> Boolean) = ui.waitUntil(20_000) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); done() }
    private fun shown(text: String) = ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun text(id: Int) = app.getString(id)

    /**
     * The board page counts as ready only when its title shows and the page job has reached READY.
     */
    private fun awaitBoardPage() = until { shown("Mobile wallpaper") && PageController.mode.value == JobMode.READY }

    @Test fun opensOnHomeWhereATypedBoardLinkOpensItsPage() {
        launch()
        // Matched as a substring because the hint holds more text around the examples words.
        ui.onNodeWithText(text(R.string.input_hint_examples), substring = true).assertExists()
        ui.onNode(hasSetTextAction()).performTextInput(board)
        ui.onNodeWithText(text(R.string.start_button)).performClick()
        awaitBoardPage()
    }

    @Test fun startOnEmptyFieldShowsItsError() {
        launch()
        ui.onNodeWithText(text(R.string.start_button)).performClick()
        // Pressing start with nothing typed must bring up the blank-link error.
        until { shown(text(R.string.home_error_invalid_url_blank)) }
    }

    @Test fun linkSharedToTheRouterStarts() {
        // The link sits inside other words, so the router has to pick it out of "Look: ...".
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look: $board")
        Robolectric.buildActivity(IntentRouterActivity::class.java, send).setup()
        // The intent the router started, which must target MainActivity before it is launched.
        val forwarded = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, forwarded.component!!.className)
        launch(forwarded)
        awaitBoardPage()
    }

    @Test fun themeChoiceIsSavedAndReadOnNextStart() {
        launch()
        ui.onNodeWithText(text(R.string.home_theme)).performClick()
        // The theme switch starts on dark; one tap saves is_dark false into the settings flow.
        until { settings_a_obj.value.is_dark == false }
        scenario!!.close()
        // What a new process starts with: defaults and no run-once marks.
        HomeController.is_dark.value = true
        settings_a_obj.value = SettingsA()
        (Class.forName("io.norlero.pinboarddownloader.MainActivityKt").getDeclaredField("doOnceSet").apply { isAccessible = true }.get(null) as MutableSet<*>).clear()
        launch()
        // is_dark was set true above, so turning false shows the saved choice was read back.
        until { !HomeController.is_dark.value }
        ui.onNodeWithText(text(R.string.home_theme)).assertIsOff()
    }

    @Test fun examplesPageHandsItsLinkToHome() {
        launch()
        // Robolectric's text layout gives glyphs no width, so a tap can't pick the hint's "examples"
        // words: the test takes the route that tap navigates to.
        scenario!!.onActivity { it.navigate(ExamplespageDestination.route) }
        // Tapping the board link on the examples page must hand it to Home, whose input then holds
        // it and opens the board.
        ui.onNodeWithText(board).performClick()
        until { HomeController.input.value == board }
        awaitBoardPage()
    }

    @Test fun signInEndsWithTheSessionCookieAndSignOutClearsIt() {
        launch()
        ui.onNodeWithText(text(R.string.auth_sign_in)).performScrollTo().performClick()
        // Sign-in puts the WebView on top with the waiting message.
        until { isWebViewOnTop.value && shown(text(R.string.auth_waiting_login)) }
        // Setting the session cookie stands for a finished login; the app must notice it and take
        // the WebView down.
        CookieManager.getInstance().setCookie("https://www.pinterest.com", "__Secure-s_a=session1; domain=.pinterest.com")
        until { shown(text(R.string.auth_sign_out)) && !isWebViewOnTop.value }
        val store = KoinJavaComponent.get<AuthCookieStore>(AuthCookieStore::class.java)
        // The store keeps cookies by name, here the session value.
        assertEquals("session1", store.flow.value["__Secure-s_a"])
        ui.onNodeWithText(text(R.string.auth_sign_out)).performScrollTo().performClick()
        until { shown(text(R.string.auth_sign_in)) }
        assertTrue(store.flow.value.isEmpty())
        // Sign-out also removes the cookie from CookieManager, not only from the store.
        assertNull(CookieManager.getInstance().getCookie("https://pinterest.com"))
    }

    @Test fun languageChoiceSetsTheAppLocale() {
        launch()
        // The device-language control opens the language choice.
        ui.onNodeWithContentDescription(text(R.string.use_device_language)).performClick()
        ui.onNodeWithText(text(R.string.language_german)).performClick()
        // SDK 35: the platform's per-app locales, which AppCompatDelegate's application locales are.
        until { app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags() == "de" }
    }
}

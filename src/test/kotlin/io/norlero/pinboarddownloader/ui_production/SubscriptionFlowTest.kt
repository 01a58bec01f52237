/*
 * Runs the Pro flow through MainActivity against the TestHost server. The server is started only
 * to learn its port and is then stopped. It is restarted on that same port once the offline gate
 * shows, so the gate is seen both appearing and lifting. Before launch, the database is seeded
 * with a global daily limit of 1 and a count of 1 for today. Every download attempt therefore
 * meets the Go Pro dialog until a restore finds an entitlement.
 */
package io.norlero.pinboarddownloader.ui_production

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.Purchases
import io.norlero.pinboarddownloader.MainActivity
import io.norlero.pinboarddownloader.R
import io.norlero.pinboarddownloader.TestHost
import io.norlero.pinboarddownloader.device_idd
import io.norlero.pinboarddownloader.settings.GlobalSettings
import io.norlero.pinboarddownloader.settings.UserObj
import io.norlero.pinboarddownloader.settings.oalgo
import io.norlero.pinboarddownloader.utils.TimeTrust
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The Pro side through MainActivity: offline gate, free limit, a purchase that fails, restore. */
@RunWith(AndroidJUnit4::class)
class SubscriptionFlowTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun done() = TestHost.stop()

    private fun text(id: Int) = ApplicationProvider.getApplicationContext<Context>().getString(id)
    private fun shown(id: Int) = compose.onAllNodes(hasText(text(id))).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(id: Int) = compose.waitUntil(30_000) { shown(id) }
    /**
     * Clicks the first node with the text without scrolling, so the target must already be on
     * screen.
     */
    private fun click(id: Int) = compose.onAllNodes(hasText(text(id))).onFirst().performClick()

    @Test
    fun offlineGateThenLimitHoldsThroughAFailedPurchaseAndLiftsOnRestore() {
        val standIn = TestHost.start()
        val port = URI(standIn.baseUrl).port
        standIn.stop() // no time answer
        Firebase.database.reference.child("global1").setValue(GlobalSettings(max_daily = 1))
        Firebase.database.reference.child("users1").child(device_idd).setValue(UserObj(day2dls = "${TimeTrust.todayUtcKey()}:1"))
        val activity = ActivityScenario.launch(MainActivity::class.java)

        waitFor(R.string.offline_gate_title)
        standIn.start(port)
        compose.waitUntil(30_000) { !shown(R.string.offline_gate_title) && shown(R.string.free_version_subscribe) }

        // At the limit, unpaid: entering the board shows the dialog, and so does its Start.
        compose.onNode(hasSetTextAction()).performTextInput("https://www.pinterest.com/sampleuser/mobile-wallpaper/")
        click(R.string.start_button)
        waitFor(R.string.gopro_dialog_dismiss)
        click(R.string.gopro_dialog_dismiss)
        // The dialog must be gone before the next click, so that the click reaches the Page's own
        // button and any dialog after it is a new one.
        compose.waitUntil { !shown(R.string.gopro_dialog_dismiss) }
        click(R.string.task_board_full_clone)
        waitFor(R.string.gopro_dialog_dismiss)
        assertEquals(emptyMap<String, ByteArray>(), TestHost.savedFiles())

        // Go Pro leads to the plans; buying fails at the stand-in and the user stays on free.
        compose.onNode(hasText(text(R.string.free_version_subscribe)) and hasAnyAncestor(isDialog())).performClick()
        waitFor(R.string.subscription_plan_monthly_title)
        // The first subscribe node on the plans screen starts a purchase. purchaseWith always
        // rejects it with an error that is not a user cancel.
        compose.onAllNodes(hasText(text(R.string.free_version_subscribe))).onFirst().performScrollTo().performClick()
        // Lets the failed purchase's callback settle before is_entitled is read.
        compose.waitForIdle()
        assertFalse(oalgo.is_entitled.value)
        assertFalse(shown(R.string.pro_thank_you_title))
        waitFor(R.string.subscription_plan_free_title)

        // The store now holds an entitlement (the test's own call): restore lifts the limit.
        Purchases.sharedInstance.storeEntitlements["pro"] = EntitlementInfo("pro", true)
        compose.onNode(hasText(text(R.string.subscription_restore_purchase))).performScrollTo().performClick()
        waitFor(R.string.pro_thank_you_title)
        // Goes back from the thank-you screen through the activity's back dispatcher, which
        // onActivity calls on the main thread.
        activity.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor(R.string.task_board_full_clone)
        click(R.string.task_board_full_clone)
        // Uses a longer wait because this click starts a real full-clone run, and the wait ends at
        // its first saved file.
        compose.waitUntil(60_000) { TestHost.savedFiles().isNotEmpty() }
        assertFalse(shown(R.string.gopro_dialog_dismiss))
    }
}

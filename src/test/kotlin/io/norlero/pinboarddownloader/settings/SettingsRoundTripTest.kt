/*
 * Round-trips the app's settings state under Robolectric. The theme is saved and loaded back into
 * HomeController. The user and global records are written to the database, read back and processed
 * into the free download count and limit. Entitlements then decide whether that limit blocks. The
 * settings objects are top-level state, so each test sets every value it reads, and Koin is
 * stopped after each test.
 */
package io.norlero.pinboarddownloader.settings

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.ktx.Firebase
import com.google.firebase.database.ktx.database
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.EntitlementInfos
import io.norlero.pinboarddownloader.ui_production.controller.HomeController
import io.norlero.pinboarddownloader.utils.TimeTrust
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin

@RunWith(AndroidJUnit4::class)
class SettingsRoundTripTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After fun done() { stopKoin() }

    @Test
    fun themeChoiceSurvivesSaveAndLoad() = runBlocking {
        settings_a_obj.value = SettingsA(is_dark = false)
        save_settings_a(ctx)
        settings_a_obj.value = SettingsA()
        // Set to the opposite of the saved value, so the assertion below shows that loading pushes
        // is_dark into HomeController.
        HomeController.is_dark.value = true
        onstart_settings_a(ctx)
        assertEquals(false, settings_a_obj.value.is_dark)
        assertFalse(HomeController.is_dark.value)
    }

    @Test
    fun userRecordAndGlobalsAreReadBackAndProcessed() = runBlocking {
        Firebase.database.reference.child("global1").setValue(GlobalSettings(max_daily = 3))
        // day2dls pairs today's UTC key with a count, here 2, which is expected to come back as
        // total_downloads. nl is 4 before processing and is expected to be 5 afterwards.
        o_user.curr_userobj.value = UserObj(id = "me", nl = 4, day2dls = "${TimeTrust.todayUtcKey()}:2")
        o_user.upload_userobj()
        // Cleared so that the value checked afterwards can only have come from the database read.
        o_user.curr_userobj.value = null

        val (remoteGlobal, _) = o_global.get_globalobjs(ctx)
        o_global.globalSettings.value = remoteGlobal
        val (remoteUser, _) = o_user.get_userobjs(ctx)
        o_user.curr_userobj.value = remoteUser
        o_user.process_user(ctx)

        assertEquals(5, o_user.curr_userobj.value!!.nl)
        assertEquals(2, FreeUsageGuard.total_downloads.value)
        assertEquals(3, FreeUsageGuard.currentLimit())
    }

    @Test
    fun limitHoldsAtGlobalMaxUnlessPaid() {
        o_global.globalSettings.value = GlobalSettings(max_daily = 5)
        o_user.curr_userobj.value = UserObj()
        FreeUsageGuard.seedPersistedCount(5)
        o_cat.process_customer_info(CustomerInfo("me", EntitlementInfos(emptyMap())))
        assertTrue(FreeUsageGuard.isLimitReached())
        o_cat.process_customer_info(CustomerInfo("me", EntitlementInfos(mapOf("pro" to EntitlementInfo("pro", true)))))
        assertFalse(FreeUsageGuard.isLimitReached())
    }
}

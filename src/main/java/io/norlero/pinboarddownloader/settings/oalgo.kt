package io.norlero.pinboarddownloader.settings

import android.content.Context
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import io.norlero.pinboarddownloader.device_idd
import io.norlero.pinboarddownloader.utils.TimeTrust
import kotlinx.coroutines.flow.MutableStateFlow

object oalgo {
    /** True only while the customer has an active entitlement (set by o_cat). */
    val is_entitled = MutableStateFlow(false)

    /**
     * Start-up loader: trusted time first (the day counter is keyed by its UTC day), then the
     * global settings and the user record (remote first, else the saved copy), the customer info,
     * and the launch telemetry, which reads both.
     */
    suspend fun start0(ctx: Context) {
        TimeTrust.awaitTimeAcquired()

        val (remoteGlobal, localGlobal) = o_global.get_globalobjs(ctx)
        (remoteGlobal ?: localGlobal)?.let {
            o_global.globalSettings.value = it
            o_global.process_global(it, ctx)
        }

        val (remoteUser, localUser) = o_user.get_userobjs(ctx)
        o_user.curr_userobj.value = remoteUser ?: localUser ?: UserObj(id = device_idd)
        o_user.process_user(ctx)

        try {
            o_cat.process_customer_info(getCurrentCustomerInfo2())
        } catch (e: Exception) {
            Firebase.crashlytics.recordException(e)
        }

        AppTelemetry.logLaunch()
    }
}

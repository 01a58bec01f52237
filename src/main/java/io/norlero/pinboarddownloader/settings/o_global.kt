/*
 * Fetches the global settings from the remote database node "global1" and from the local file
 * gg1.txt, and hands back both copies without merging them. process_global applies a settings
 * object by setting the force_update flow and raising the home screen's update flag when a newer
 * version exists. save_global writes whatever globalSettings currently holds to the same local
 * file, so that flow must be filled before saving.
 */
package io.norlero.pinboarddownloader.settings

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.norlero.pinboarddownloader.current_version
import io.norlero.pinboarddownloader.ui_production.controller.HomeController
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.pinboarddownloader.utils.toJson
import io.norlero.pinboarddownloader.utils.toast
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

object o_global{
    /**
     * Starts as null, and save_global serializes it even then.
     */
    val globalSettings = MutableStateFlow<GlobalSettings?>(null)
    val force_update = MutableStateFlow(false)

    const val fn_global = "gg1.txt"
    suspend fun get_globalobjs(ctx: Context): Pair<GlobalSettings?, GlobalSettings?> {
        var global_r: GlobalSettings? = null
        // up to three attempts, 1.5 s apart
        for (i in 0..2) {
            try {
                val ref = o_firebase.database.child("global1")
                // The isActive checks stop a cancelled or already-resumed continuation from being
                // resumed again.
                val globalObj = suspendCancellableCoroutine<GlobalSettings?> { cont ->
                    ref.get().addOnSuccessListener { snapshot ->
                        if (!cont.isActive) return@addOnSuccessListener
                        try {
                            // The raw snapshot value is turned back into JSON so Gson can map it
                            // onto GlobalSettings; a parse error resumes with null.
                            val s = Gson().toJson(snapshot.value)
                            sout(s, "getFirebaseObj success:")
                            cont.resume(Gson().fromJson<GlobalSettings>(s, object : TypeToken<GlobalSettings>() {}.type))
                        } catch (e: Exception) {
                            cont.resume(null)
                        }
                    }.addOnFailureListener {
                        if (cont.isActive) cont.resume(null)
                    }
                }
                // A null result, from a failure or a bad parse, leads to the next attempt; after
                // the third, global_r stays null.
                if (globalObj != null) {
                    global_r = globalObj
                    break
                }
            } catch (e: Exception) {
            }
            if (i < 2) delay(1500)
        }
        var global_l: GlobalSettings? = null

            // A missing file or invalid JSON leaves global_l null.
            try {
                val file = ctx.getFileStreamPath(fn_global)
                val text = file.readText()
                global_l = Gson().fromJson<GlobalSettings>(text, object : TypeToken<GlobalSettings>() {}.type)
            } catch (E: Exception) {
            }
        // The first value is the remote copy and the second the local one; either may be null.
        return Pair(global_r, global_l)
    }


    suspend fun process_global(global: GlobalSettings, ctx: Context){
        // For example, latest_ver 5 against current_version 4 shows the toast and sets the flag;
        // equal versions do neither, but force_update is copied either way.
        val need_update = global.latest_ver > current_version
        force_update.value = global.force_update
        if (need_update){
            toast("An update is available", ctx, true)
            HomeController.show_update.value = true
        }
    }


    suspend fun save_global(ctx: Context){
        try {
            val file = ctx.getFileStreamPath(fn_global)
            // Write errors are swallowed without notice.
            file.writeText(globalSettings.value.toJson())
        } catch (e: Exception) {
        }
    }

}

/*
 * Loads, applies and saves one SettingsA record, stored as JSON passed through encryptDecrypt in
 * an app-private file. onstart_settings_a fills settings_a_obj from that file and pushes is_dark
 * to HomeController, while save_settings_a writes the current settings_a_obj value back.
 */
package io.norlero.pinboarddownloader.settings

import android.content.Context
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.norlero.pinboarddownloader.ui_production.controller.HomeController
import io.norlero.pinboarddownloader.utils.encryptDecrypt
import io.norlero.pinboarddownloader.utils.toJson
import kotlinx.coroutines.flow.MutableStateFlow

const val fn_settings1 = "ss1.txt"
val settings_a_obj = MutableStateFlow(SettingsA())
suspend fun onstart_settings_a(ctx: Context) {
    val fl = ctx.getFileStreamPath(fn_settings1)
    // When the file is missing, the defaults are applied and then written, so later starts read
    // the file.
    if(fl.exists().not()) {
        settings_a_obj.value = SettingsA()
        process_settingsA(settings_a_obj.value)
        save_settings_a(ctx)
        return;
    }

    try {
        val flc = fl.readText()
        val flcd = encryptDecrypt(flc)
        val item: SettingsA? = Gson().fromJson<SettingsA>(flcd, object : TypeToken<SettingsA>() {}.type)
        // A null parse result falls back to the defaults, while read or parse errors are only
        // recorded and the previous value stays.
        settings_a_obj.value = item ?: SettingsA()
        process_settingsA(settings_a_obj.value)
    } catch (e: Exception) {
        Firebase.crashlytics.recordException(e)
    }
}

suspend fun process_settingsA(ss:SettingsA) {
    // A null is_dark leaves HomeController's current value untouched.
    ss.is_dark?.let {
        HomeController.is_dark.value = it;
    }
}

suspend fun save_settings_a(ctx: Context) {
    try {
        val v = settings_a_obj.value
        val data = v.toJson()
        val flc = encryptDecrypt(data)
        val fl = ctx.getFileStreamPath(fn_settings1)
        fl.writeText(flc)
    }catch (e:Exception){

    }
}

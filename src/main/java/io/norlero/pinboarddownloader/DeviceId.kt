/*
 * Provides a random id per install, kept in private shared preferences under "device_id", and the
 * global device_idd that holds it once it is set.
 */
package io.norlero.pinboarddownloader

import android.content.Context
import java.util.UUID
import org.koin.java.KoinJavaComponent

val current_version = 75

/** This install's id, set at start from getdevice_id; the key of its records in the database. */
var device_idd: String = ""

/**
 * One random id per install, made on first call and kept in the app's preferences. Without a
 * context it uses the app context that Koin holds.
 */
fun getdevice_id(ctx: Context = KoinJavaComponent.get(Context::class.java)): String {
    val prefs = ctx.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
    // When no id is stored, a new UUID is returned at once and written with apply, which saves it
    // in the background.
    return prefs.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
}

/*
 * Saves and reads the app's chosen UI language tag, where "system" means follow the device
 * language. On API 33+ the tag goes to the platform LocaleManager. Below that, the tag is kept in
 * private SharedPreferences and also handed to AppCompatDelegate, and storedTag reads that saved
 * value back. set recreates the caller when it is an Activity so the new locale shows at once.
 */
package io.norlero.pinboarddownloader.i18n

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

object AppLanguage {
    private const val PREFS = "app_locale_prefs"
    private const val KEY = "app_locale_tag"

    /**
     *  - "system": seguir el idioma del sistema
     *  - otro tag válido: usar el idioma de ese tag
     */
    fun set(context: Context, tag: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val lm = context.getSystemService(LocaleManager::class.java)!!
            lm.applicationLocales =
                if (tag == "system") LocaleList.getEmptyLocaleList()
                else LocaleList.forLanguageTags(tag)
        } else {
            val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (tag == "system") {
                // Removing the key for "system" makes storedTag return null afterwards.
                sp.edit().remove(KEY).apply()
            } else {
                sp.edit().putString(KEY, tag).apply()
            }
            if (tag == "system") {
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
            } else {
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
            }
        }
        (context as? Activity)?.recreate()
    }

    /** Devuelve el tag aplicado actual ("system" o uno) */
    fun currentTag(context: Context): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val lm = context.getSystemService(LocaleManager::class.java)!!
            // An empty locale list gives an empty tag string, which is reported as "system".
            // Several locales come back comma-separated.
            lm.applicationLocales.toLanguageTags().ifEmpty { "system" }
        } else {
            AppCompatDelegate.getApplicationLocales()
                .toLanguageTags().ifEmpty { "system" }
        }
    }

    fun storedTag(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)
}

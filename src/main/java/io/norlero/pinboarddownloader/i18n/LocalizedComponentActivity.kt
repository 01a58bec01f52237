package io.norlero.pinboarddownloader.i18n

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

open class LocalizedComponentActivity : ComponentActivity() {

    /**
     * Used only below API 33. Reapplies the stored tag and returns a context whose configuration
     * carries the app locales.
     */
    private fun wrapContextWithAppLocales(base: Context): Context {
        // 1) Releer estado persistido y reaplicar si hay algo
        val stored = AppLanguage.storedTag(base)

        if (stored != null) {
            // A failure here is swallowed so attachment still proceeds with whatever locales
            // AppCompat already holds.
            runCatching {
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(stored))
            }
        }

        // 2) Leer las locales actuales que usará AppCompat
        val appLocales = AppCompatDelegate.getApplicationLocales()

        if (appLocales.isEmpty) return base
        val tags = appLocales.toLanguageTags()
        if (tags.isNullOrBlank()) return base

        // Creamos un context con configuración acorde al tag elegido
        val cfg = Configuration(base.resources.configuration)
        val list = LocaleList.forLanguageTags(tags)
        cfg.setLocales(list)
        // Only the first tag of a comma list sets the layout direction and default Locale, e.g.
        // "ar,en" gives RTL and default "ar".
        cfg.setLayoutDirection(Locale.forLanguageTag(tags.substringBefore(',')))

        val resolved = Locale.forLanguageTag(tags.substringBefore(','))
        // This changes the process-wide default Locale, which affects formatting outside this
        // activity too.
        Locale.setDefault(resolved)

        return base.createConfigurationContext(cfg)
    }

    override fun attachBaseContext(newBase: Context) {
        val wrapped = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // En API 33+ se usa el contexto tal cual
            newBase
        } else {
            // Por debajo de API 33 inyectamos la configuración manualmente
            wrapContextWithAppLocales(newBase)
        }
        super.attachBaseContext(wrapped)
    }
}

@file:JvmName("AppThemeKt")

package io.norlero.pinboarddownloader.ui.old_theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import io.norlero.pinboarddownloader.ui.new_theme.MyTheme

/**
 * darkTheme defaults to true rather than following the system setting.
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    MyTheme(
        darkTheme = darkTheme
    ) {
        // Read inside MyTheme's content so it sees any color scheme MyTheme provides. Recomputed
        // on every recomposition of this lambda.
        val extra = extraColorsFrom(MaterialTheme.colorScheme, darkTheme)
        CompositionLocalProvider(LocalExtraColors provides extra) {
            content()
        }
    }
}

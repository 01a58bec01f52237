/*
 * Wraps content in MyTheme and then provides an ExtraColors palette derived from the color scheme
 * current inside it. The AppTheme object's getters read the current scheme, typography, shapes and
 * extra colors from composition.
 */
package io.norlero.pinboarddownloader.ui.old_theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import io.norlero.pinboarddownloader.ui.new_theme.MyTheme

object AppTheme {
    val colorScheme: ColorScheme
        @Composable get() = MaterialTheme.colorScheme
    val extraColors: ExtraColors
        @Composable get() = LocalExtraColors.current
    val typography: Typography
        @Composable get() = MaterialTheme.typography
    val shapes: Shapes
        @Composable get() = MaterialTheme.shapes
}

@Composable
fun AppTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    MyTheme(
        darkTheme = darkTheme
    ) {
        // This runs inside the MyTheme block, so it reads the scheme current there, and the same
        // darkTheme flag picks the alpha and white-or-black values in the extras.
        val extra = extraColorsFrom(MaterialTheme.colorScheme, darkTheme)
        CompositionLocalProvider(LocalExtraColors provides extra) {
            content()
        }
    }
}

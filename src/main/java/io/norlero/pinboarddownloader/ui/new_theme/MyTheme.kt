package io.norlero.pinboarddownloader.ui.new_theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import io.norlero.pinboarddownloader.ui.old_theme.AppShapes
import io.norlero.pinboarddownloader.ui.old_theme.DarkColorScheme
import io.norlero.pinboarddownloader.ui.old_theme.LightColorScheme

/** Material theme with the app's dark or light color scheme and its shapes. */
@Composable
fun MyTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        shapes = AppShapes,
        content = content
    )
}

package io.norlero.pinboarddownloader.ui.old_theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

/**
 * Each getter reads the nearest provider at the call site, so it works only during composition.
 * Outside AppTheme, extraColors yields the default ExtraColors().
 */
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

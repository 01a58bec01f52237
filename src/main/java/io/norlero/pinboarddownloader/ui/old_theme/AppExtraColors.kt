/*
 * Builds an extra palette from a Material color scheme and exposes it through a static composition
 * local whose default is a plain ExtraColors(), so readers outside a provider get that default.
 * extraColorsFrom copies the scheme's roles, adds a fixed tertiary and a fixed accent, and derives
 * each container color by blending its base with the background.
 */
package io.norlero.pinboarddownloader.ui.old_theme

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

val LocalExtraColors = staticCompositionLocalOf { ExtraColors() }

fun extraColorsFrom(colorScheme: ColorScheme, isDark: Boolean): ExtraColors {
    val tertiary = Color(0xFFCEAE43)
    val accent = Color(0xFF6BCE43)
    val errorContainer = tintedContainerFrom(colorScheme.error, colorScheme.background, 0.3f)
    val tertiaryContainer = tintedContainerFrom(tertiary, colorScheme.background, 0.3f)
    val info = accent
    val infoContainer =
        tintedContainerFrom(info, colorScheme.background, 0.3f)
    // The arguments are positional, so their order must match the ExtraColors constructor's
    // parameter order.
    return ExtraColors(
        colorScheme.background,
        colorScheme.surface,
        colorScheme.outline,
        colorScheme.surfaceVariant,
        colorScheme.primary,
        colorScheme.primaryContainer,
        colorScheme.onSurface,
        colorScheme.onSurfaceVariant,
        colorScheme.onSurfaceVariant.copy(alpha = if (isDark) 0.60f else 0.70f),
        colorScheme.error,
        errorContainer,
        tertiary,
        info,
        accent,
        if (isDark) Color.White else Color.Black,
        infoContainer,
        if (isDark) Color.White else Color.Black,
        tertiary,
        Color.Black,
        tertiaryContainer,
        if (isDark) Color.White else Color.Black
    )
}

/**
 * Mixes each channel linearly and ignores both alphas: at 0.3, a red channel of 1.0 over a
 * background of 0.0 gives 0.3, and the result is always opaque.
 */
private fun tintedContainerFrom(base: Color, background: Color, overlayAlpha: Float = 0.3f): Color {
    val a = overlayAlpha.coerceIn(0f, 1f)
    val r = (base.red * a) + (background.red * (1 - a))
    val g = (base.green * a) + (background.green * (1 - a))
    val b = (base.blue * a) + (background.blue * (1 - a))
    return Color(r, g, b, 1f)
}

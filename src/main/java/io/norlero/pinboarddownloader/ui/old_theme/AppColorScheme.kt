package io.norlero.pinboarddownloader.ui.old_theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Creates a tinted container by mixing a base color with the background.
 *
 * @param base The base color (e.g., error or tertiary) to tint.
 * @param background The background color to blend with.
 * @param overlayAlpha The alpha value (0f to 1f) controlling blend strength.
 *                     0f gives full background color, 1f gives full base color.
 * @return A new [Color] representing the tinted container.
 */
private fun tintedContainerFrom(base: Color, background: Color, overlayAlpha: Float = 0.3f): Color {
    // Clamping keeps the mix inside 0..1; the result alpha is always 1f, so any alpha in base or
    // background is ignored.
    val a = overlayAlpha.coerceIn(0f, 1f)
    // Each channel is a linear mix: with a = 0.3, red 0.9 over background red 0.1 gives 0.27 +
    // 0.07 = 0.34.
    val r = (base.red * a) + (background.red * (1 - a))
    val g = (base.green * a) + (background.green * (1 - a))
    val b = (base.blue * a) + (background.blue * (1 - a))
    return Color(r, g, b, 1f)
}

private val DarkPrimary = Color(0xFF7E7BFC)
private val DarkPrimaryContainer = Color(0xFF3A3E54)
private val DarkBackground = Color(0xFF23242A)
private val DarkSurfaceVariant = Color(0xFF272B33)
private val DarkSurface = Color(0xFF2C3039)
private val DarkOutline = Color(0xFF3C3F48)
private val DarkOnSurface = Color(0xFFE5E5E5)
private val DarkOnSurfaceVariant = Color(0xFFAAAAAA)
private val DarkTertiary = Color(0xFFCEAE43)

private val DarkError = Color(0xFFE44F3B)
/**
 * Derived once when the file loads, so changing DarkBackground or DarkError also shifts this
 * container.
 */
private val DarkErrorContainer = tintedContainerFrom(DarkError, DarkBackground, 0.3f)
private val DarkTertiaryContainer =
    tintedContainerFrom(DarkTertiary, DarkBackground, 0.3f)

private val LightPrimary = Color(0xFF2873A0)
private val LightPrimaryContainer = Color(0xFF9BB2C2)
private val LightBackground = Color(0xFFACACAC)
private val LightSurface = Color(0xFFBDBDBD)
private val LightSurfaceVariant = Color(0xFFAAAAAA)
private val LightOutline = Color(0xFFB8B8B8)
private val LightOnSurface = Color(0xFF2A2A2A)
private val LightOnSurfaceVariant = Color(0xFF4B4B4B)

private val LightError = Color(0xFFE44F3B)
private val LightErrorContainer = tintedContainerFrom(LightError, LightBackground, 0.3f)
private val LightTertiary = Color(0xFFCEAE43)
private val LightTertiaryContainer =
    tintedContainerFrom(LightTertiary, LightBackground, 0.3f)

val DarkColorScheme = darkColorScheme(
    primary = DarkPrimary,
    primaryContainer = DarkPrimaryContainer,
    background = DarkBackground,
    surface = DarkSurface,
    surfaceVariant = DarkSurfaceVariant,
    outline = DarkOutline,
    onSurface = DarkOnSurface,
    onSurfaceVariant = DarkOnSurfaceVariant,
    tertiary = DarkTertiary,
    tertiaryContainer = DarkTertiaryContainer,
    error = DarkError,
    errorContainer = DarkErrorContainer,
)

val LightColorScheme = lightColorScheme(
    primary = LightPrimary,
    primaryContainer = LightPrimaryContainer,
    background = LightBackground,
    surface = LightSurface,
    surfaceVariant = LightSurfaceVariant,
    outline = LightOutline,
    onSurface = LightOnSurface,
    onSurfaceVariant = LightOnSurfaceVariant,
    tertiary = LightTertiary,
    tertiaryContainer = LightTertiaryContainer,
    error = LightError,
    errorContainer = LightErrorContainer,
)

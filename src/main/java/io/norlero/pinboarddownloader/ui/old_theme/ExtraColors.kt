package io.norlero.pinboarddownloader.ui.old_theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Colors beyond Material's scheme, in the order extraColorsFrom passes them. The defaults are
 * unspecified: they only show outside AppTheme.
 */
@Immutable
data class ExtraColors(
    val color_screen_back: Color = Color.Unspecified,
    val color_surface: Color = Color.Unspecified,
    val color_outline: Color = Color.Unspecified,
    val color_surface_variant: Color = Color.Unspecified,
    val color_primary: Color = Color.Unspecified,
    val color_primary_container: Color = Color.Unspecified,
    val color_text: Color = Color.Unspecified,
    val color_text_variant: Color = Color.Unspecified,
    val color_text_hint: Color = Color.Unspecified,
    val color_error: Color = Color.Unspecified,
    val color_error_container: Color = Color.Unspecified,
    val color_tertiary: Color = Color.Unspecified,
    val color_info: Color = Color.Unspecified,
    val color_accent: Color = Color.Unspecified,
    val color_on_error_container: Color = Color.Unspecified,
    val color_info_container: Color = Color.Unspecified,
    val color_on_info_container: Color = Color.Unspecified,
    val color_warning: Color = Color.Unspecified,
    val color_on_warning: Color = Color.Unspecified,
    val color_warning_container: Color = Color.Unspecified,
    val color_on_warning_container: Color = Color.Unspecified,
) {
    /** The screen background at 70% opacity. */
    val color_screen_back_0d7: Color get() = color_screen_back.copy(alpha = 0.7f)
}

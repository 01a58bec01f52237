package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.runtime.Composer
import androidx.compose.ui.text.TextStyle

/**
 * Stores only text and style; no $changed int is kept.
 */
internal class ComponentsLambda16(
    private val text: String,
    private val style: TextStyle,
) : Function2<Composer?, Int, Unit> {
  public override operator fun invoke(composer: Composer?, changed: Int) {
    // composer and changed pass through unchanged.
    renderComponent16(text = text, style = style, `$composer` = composer, changed)
  }
}

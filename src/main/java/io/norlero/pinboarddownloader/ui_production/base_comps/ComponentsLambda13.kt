package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Stores the arguments of one renderComponent13 call, including enabled and both icon slots, so it
 * can be replayed with a new composer.
 */
internal class ComponentsLambda13(
    private val text: String,
    private val enabled: Boolean,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val leadingIcon: @Composable (() -> Unit),
    private val trailingIcon: @Composable (() -> Unit),
    private val `$changed`: Int,
    private val `$changed1`: Int,
) : Function2<Composer?, Int, Unit> {
  public override operator fun invoke(composer: Composer?, changed: Int) {
    // Both $changed ints stay as captured on every call; only composer and changed vary.
    renderComponent13(text = text, enabled = enabled, modifier = modifier, onClick = onClick, leadingIcon =
        leadingIcon, trailingIcon = trailingIcon, `$changed` = `$changed`, `$changed1` =
        `$changed1`, `$composer` = composer, changed)
  }
}

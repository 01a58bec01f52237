package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds the arguments for renderComponent10, which takes no enabled flag; every stored value is
 * passed on unchanged.
 */
internal class ComponentsLambda10(
    private val text: String,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val leadingIcon: @Composable (() -> Unit),
    private val trailingIcon: @Composable (() -> Unit),
    private val `$changed`: Int,
    private val `$changed1`: Int,
) : Function2<Composer?, Int, Unit> {
  public override operator fun invoke(composer: Composer?, changed: Int) {
    // Captured $changed and $changed1 are reused as is, while composer and changed come from each
    // caller.
    renderComponent10(text = text, modifier = modifier, onClick = onClick, leadingIcon =
        leadingIcon, trailingIcon = trailingIcon, `$changed` = `$changed`, `$changed1` =
        `$changed1`, `$composer` = composer, changed)
  }
}

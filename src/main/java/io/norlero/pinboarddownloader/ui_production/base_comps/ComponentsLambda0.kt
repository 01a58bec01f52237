package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Keeps every argument of one renderComponent0 call so the same call can be made again later. All
 * fields are fixed at construction.
 */
internal class ComponentsLambda0(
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
    // $changed and $changed1 are the values captured at construction, reused on every call; only
    // composer and changed come from the caller.
    renderComponent0(
        text = text, enabled = enabled, modifier = modifier, onClick = onClick, leadingIcon =
            leadingIcon, trailingIcon = trailingIcon, `$changed` = `$changed`, `$changed1` =
            `$changed1`, `$composer` = composer, changed)
  }
}

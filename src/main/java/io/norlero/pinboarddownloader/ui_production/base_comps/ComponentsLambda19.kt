package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds title, subtitle, both flags, modifier and onClick for renderComponent19, which takes no
 * content slot.
 */
internal class ComponentsLambda19(
    private val title: String,
    private val subtitle: String,
    private val enabled: Boolean,
    private val checked: Boolean,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val `$changed`: Int,
    private val `$changed1`: Int,
) : Function2<Composer?, Int, Unit> {
  public override operator fun invoke(composer: Composer?, changed: Int) {
    // $changed and $changed1 stay as captured; composer and changed vary per call.
    renderComponent19(title = title, subtitle = subtitle, enabled = enabled, checked = checked,
        modifier = modifier, onClick = onClick, `$changed` = `$changed`, `$changed1` = `$changed1`,
        `$composer` = composer, changed)
  }
}

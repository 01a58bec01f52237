package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Stores every argument of one renderComponent4 call, content slot included, so the same call can
 * be made again with a new composer.
 */
internal class ComponentsLambda4(
    private val title: String,
    private val subtitle: String,
    private val enabled: Boolean,
    private val checked: Boolean,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val content: @Composable () -> Unit,
    private val `$changed`: Int,
    private val `$changed1`: Int,
) : Function2<Composer?, Int, Unit> {
  public override operator fun invoke(composer: Composer?, changed: Int) {
    // Captured $changed ints never change between calls; composer and changed come from each
    // caller.
    renderComponent4(title = title, subtitle = subtitle, enabled = enabled, checked = checked,
        modifier = modifier, onClick = onClick, content = content, `$changed` = `$changed`,
        `$changed1` = `$changed1`, `$composer` = composer, changed)
  }
}

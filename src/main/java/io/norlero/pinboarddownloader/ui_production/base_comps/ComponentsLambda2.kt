package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Stores every argument of one renderComponent2 call, content slot included, so the call can be
 * replayed later with a new composer.
 */
internal class ComponentsLambda2(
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
    // Captured $changed ints are reused unchanged; only composer and changed come from the caller.
    renderComponent2(title = title, subtitle = subtitle, enabled = enabled, checked = checked,
        modifier = modifier, onClick = onClick, content = content, `$changed` = `$changed`,
        `$changed1` = `$changed1`, `$composer` = composer, changed)
  }
}

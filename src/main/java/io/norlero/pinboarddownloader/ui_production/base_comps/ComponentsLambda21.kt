package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Captures renderComponent21 arguments; contentDescription may be null.
 */
internal class ComponentsLambda21(
    private val text: String,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val contentDescription: String?,
    private val `$changed`: Int,
    private val `$changed1`: Int,
) : Function2<Composer?, Int, Unit> {
  public override operator fun invoke(composer: Composer?, changed: Int) {
    // A null contentDescription is forwarded as null. Both $changed ints stay as captured.
    renderComponent21(text = text, onClick = onClick, modifier = modifier, enabled = enabled,
        contentDescription = contentDescription, `$changed` = `$changed`, `$changed1` =
        `$changed1`, `$composer` = composer, changed)
  }
}

package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Holds only the content slot; no $changed int is captured.
 */
internal class ComponentsLambda5(
    private val content: @Composable () -> Unit,
) : Function2<Composer?, Int, Unit> {
  public override operator fun invoke(composer: Composer?, changed: Int) {
    // composer and changed are forwarded unchanged.
    renderComponent5(content = content, `$composer` = composer, changed)
  }
}

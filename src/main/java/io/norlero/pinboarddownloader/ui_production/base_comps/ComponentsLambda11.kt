package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.runtime.Composer

/**
 * Only the captured $changed int is stored here.
 */
internal class ComponentsLambda11(
    private val `$changed`: Int,
) : Function2<Composer?, Int, Unit> {
  public override operator fun invoke(composer: Composer?, changed: Int) {
    // composer and changed pass straight through.
    renderComponent11(`$changed` = `$changed`, `$composer` = composer, changed)
  }
}

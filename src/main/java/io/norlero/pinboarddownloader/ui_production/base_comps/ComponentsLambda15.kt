package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Keeps modifier and a RowScope content lambda for renderComponent15.
 */
internal class ComponentsLambda15(
    private val modifier: Modifier,
    private val content: @Composable RowScope.() -> Unit,
    private val `$changed`: Int,
    private val `$changed1`: Int,
) : Function2<Composer?, Int, Unit> {
  public override operator fun invoke(composer: Composer?, changed: Int) {
    // $changed and $changed1 are fixed at construction; composer and changed come from each
    // caller.
    renderComponent15(modifier = modifier, content = content, `$changed` = `$changed`, `$changed1`
        = `$changed1`, `$composer` = composer, changed)
  }
}

package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

/**
 * Unlike the others, this takes a RowScope as the first invoke argument.
 */
internal class ComponentsLambda18(
    private val checked: Boolean,
    private val title: String?,
    private val subtitle: String?,
) : Function3<RowScope?, Composer?, Int, Unit> {
  public override operator fun invoke(rowScope: RowScope?, composer: Composer?, changed: Int) {
    // rowScope goes in as $this_ListLayout. Null title or subtitle is forwarded unchanged.
    renderComponent18(checked = checked, title = title, subtitle = subtitle, `$this_ListLayout` =
        rowScope, `$composer` = composer, changed)
  }
}

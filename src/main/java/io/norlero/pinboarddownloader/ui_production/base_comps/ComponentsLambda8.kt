package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.graphics.Brush

/**
 * A cache-draw callback that holds one brush.
 */
internal class ComponentsLambda8(
    private val brush: Brush,
) : Function1<CacheDrawScope?, Any?> {
  public override operator fun invoke(cacheScope: CacheDrawScope?): Any {
    // brush is passed as $this_ConstraintLayout, and cacheScope as the receiver.
    return renderComponent8(`$this_ConstraintLayout` = brush, `$this$drawWithCache` = cacheScope)
  }
}

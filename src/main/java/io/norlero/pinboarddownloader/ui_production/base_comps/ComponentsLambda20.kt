package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

/**
 * A draw callback that holds one brush.
 */
internal class ComponentsLambda20(
    private val brush: Brush,
) : Function1<ContentDrawScope?, Any?> {
  public override operator fun invoke(drawScope: ContentDrawScope?): Any {
    // brush is passed as $this_ConstraintLayout, and drawScope as the receiver.
    return renderComponent20(`$this_ConstraintLayout` = brush, `$this$onDrawWithContent` = drawScope)
  }
}

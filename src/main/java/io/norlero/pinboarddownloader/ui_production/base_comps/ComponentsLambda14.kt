package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * content carries a RowScope receiver, so only a RowScope lambda fits here.
 */
internal class ComponentsLambda14(
    private val content: @Composable RowScope.() -> Unit,
) : Function2<Composer?, Int, Unit> {
  public override operator fun invoke(composer: Composer?, changed: Int) {
    // composer and changed are forwarded untouched.
    renderComponent14(content = content, `$composer` = composer, changed)
  }
}

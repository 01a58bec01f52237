package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Stores the arguments for renderComponent1, including both click callbacks, so the call can be
 * replayed on demand with a new composer.
 */
internal class ComponentsLambda1(
    private val text: String,
    private val content: @Composable () -> Unit,
    private val onClick: () -> Unit,
    private val onLongClick: () -> Unit,
    private val modifier: Modifier,
    private val `$changed`: Int,
    private val `$changed1`: Int,
) : Function2<Composer?, Int, Unit> {
  public override operator fun invoke(composer: Composer?, changed: Int) {
    // The two captured $changed ints never vary between calls; changed is taken fresh each time.
    renderComponent1(
        text = text, content = content, onClick = onClick, onLongClick = onLongClick, modifier =
            modifier, `$changed` = `$changed`, `$changed1` = `$changed1`, `$composer` = composer,
        changed)
  }
}

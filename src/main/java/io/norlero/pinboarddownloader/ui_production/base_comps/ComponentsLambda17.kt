package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle

/**
 * Captures the full argument set of one renderComponent17 call, text field callback and cursor
 * settings included, so the call can be repeated with a new composer.
 */
internal class ComponentsLambda17(
    private val text: String,
    private val onValueChange: (String) -> Unit,
    private val modifier: Modifier,
    private val placeholder: String,
    private val singleLine: Boolean,
    private val textStyle: TextStyle,
    private val leadingIcon: @Composable (() -> Unit),
    private val trailingIcon: @Composable (() -> Unit),
    private val cursorColor: Color?,
    private val cursorShape: Shape,
    private val `$changed`: Int,
    private val `$changed1`: Int,
) : Function2<Composer?, Int, Unit> {
  public override operator fun invoke(composer: Composer?, changed: Int) {
    // Both captured $changed ints are reused as is on every call.
    renderComponent17(text = text, onValueChange = onValueChange, modifier = modifier, placeholder =
        placeholder, singleLine = singleLine, textStyle = textStyle, leadingIcon = leadingIcon,
        trailingIcon = trailingIcon, cursorColor = cursorColor, cursorShape = cursorShape,
        `$changed` = `$changed`, `$changed1` = `$changed1`, `$composer` = composer,
        changed)
  }
}

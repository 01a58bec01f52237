/*
 * Renders the link-entry card: a hint line whose bold tail opens the examples, a text field whose
 * trailing icon either pastes or clears, and a start button with a wait caption below it. The
 * composable holds no input state of its own. The text and the working flag come from the caller,
 * and every change goes back out through onInputChange, onStartClick or onExamplesClick. The field
 * therefore only shows an edit once the caller passes the new value back in. Clipboard reads run
 * in a coroutine tied to this composable's time in composition.
 */
package io.norlero.pinboarddownloader.ui_production.higher_comps

import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import io.norlero.pinboarddownloader.R
import io.norlero.pinboarddownloader.ui_production.base_comps.AppTextField
import io.norlero.pinboarddownloader.ui_production.base_comps.PrimaryActionButton
import io.norlero.pinboarddownloader.utils.get_clipboard_content
import kotlinx.coroutines.launch

@Composable
fun InputPart2(
    input: String,
    isWorking: Boolean,
    onInputChange: (String) -> Unit,
    onStartClick: () -> Unit,
    onExamplesClick: () -> Unit
) {
    // The context is read here because LocalContext can only be read during composition, not
    // inside the click coroutine that later reads the clipboard.
    val context = LocalContext.current
    // The scope survives recompositions and is cancelled when InputPart2 leaves composition, so a
    // clipboard read still pending at that point is dropped.
    val scope = rememberCoroutineScope()

    // Both hint parts are resolved during composition, so the annotated string below is rebuilt
    // with the current resources on each recomposition.
    val hintPrefix = stringResource(R.string.input_hint_prefix)
    val hintExamples = stringResource(R.string.input_hint_examples)
    val primaryColor = MaterialTheme.colorScheme.primary

    // A fixed accent that ignores the theme, shared by the shadow's spot color and the bottom stop
    // of the border gradient.
    val accentBlue = Color(0xFF0A84FF)
    // Create the annotated string for the ClickableText
    val annotatedString = buildAnnotatedString {
        // Append the normal part
        append(hintPrefix)
        // Append the clickable part
        pushStringAnnotation(tag = "examples_tag", annotation = hintExamples)
        // The annotation pushed just above covers only this bold span, so taps on the prefix text
        // find no annotation.
        withStyle(style = SpanStyle(color = primaryColor, fontWeight = FontWeight.Bold)) {
            append(hintExamples)
        }
        // Closes the annotation range at the end of hintExamples.
        pop()
    }

    // The shadow, the border and the surface all use the same 24.dp corner, so the outline, the
    // glow and the fill line up.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 20.dp,
                shape = RoundedCornerShape(24.dp),
                ambientColor = Color.Transparent, // Make the soft part invisible
                spotColor = accentBlue // Set the color of the sharp, directional shadow
            )
            .border(
                width = 1.dp,
                brush = Brush.verticalGradient( // Create a vertical gradient
                    colors = listOf(
                        MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), // Top color (neutral)
                        accentBlue.copy(alpha = 0.8f) // Bottom color (accent)
                    )
                ), // End the gradient brush
                shape = RoundedCornerShape(24.dp)
            ),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp)
        ) {
            // onClick receives the tapped character offset and looks up annotations at that single
            // position. For example, with a 10-character prefix, a tap at offset 10 or later
            // inside the examples text finds the tag and calls onExamplesClick. A tap at offset 3
            // returns an empty list, so nothing happens.
            ClickableText(
                text = annotatedString,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center
                ),
                onClick = { offset ->
                    // Get the string annotation at the clicked position
                    annotatedString.getStringAnnotations(
                        tag = "examples_tag",
                        start = offset,
                        end = offset
                    ).firstOrNull()?.let {
                        Log.d("InputPart2", "Clicked on 'examples'")
                        onExamplesClick()
                    }
                }
            )

            Spacer(modifier = Modifier.height(20.dp))

            Row(
                modifier = Modifier.fillMaxWidth()
            ) {
                val textStyle = MaterialTheme.typography.titleSmall.copy(
                    color = MaterialTheme.colorScheme.onSurface
                )

                // The field background is surfaceVariant blended 7% of the way toward white, a
                // slightly lighter variant of the theme colour.
                val bg_color = lerp(
                    MaterialTheme.colorScheme.surfaceVariant,
                    Color.White,
                    0.07f
                )

                // Each edit is forwarded to the caller, while the field keeps displaying `input`.
                // Ignoring onInputChange would freeze the text.
                AppTextField(
                    value = input,
                    onValueChange = { onInputChange(it) },
                    modifier = Modifier.weight(1f),
                    placeholder = "https://pin.it/1sy1SnRho",
                    textStyle = textStyle,
                    trailingIcon = {
                        // Paste from the clipboard when empty, otherwise clear the input
                        val icon = if (input.isEmpty()) Icons.Default.ContentPaste else Icons.Default.Close
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            modifier = Modifier
                                .clip(CircleShape)
                                .clickable {
                                    // This branch checks the same `input` that chose the icon, so
                                    // the paste icon always pastes and the close icon always
                                    // clears.
                                    scope.launch {
                                        if (input.isNotEmpty()) {
                                            onInputChange("")
                                        } else {
                                            // When the clipboard read returns null, the input is
                                            // left unchanged.
                                            val clipboardText = get_clipboard_content(context)
                                            if (clipboardText != null) {
                                                onInputChange(clipboardText)
                                            }
                                        }
                                    }
                                },
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    },
                    backgroundColor = bg_color,
                    shape = RoundedCornerShape(
                        topStart = 12.dp, topEnd = 12.dp, bottomStart = 0.dp, bottomEnd = 0.dp
                    )
                )
            }

            Spacer(modifier = Modifier.height(30.dp))

            // Button to start processing
            val buttonInProgressCaption = stringResource(R.string.please_wait_try_again)
            val buttonText = stringResource(R.string.start_button)
            val buttonInProgressText = stringResource(R.string.start_button_working)

            // The button spans 60% of the column width and is centred. onClick is forwarded
            // whether or not isWorking is set.
            PrimaryActionButton(
                modifier = Modifier.fillMaxWidth(0.6f).align(Alignment.CenterHorizontally),
                onClick = { onStartClick() },
                text = buttonText,
                textInProcess = buttonInProgressText,
                isInProcess = isWorking
            )

            // AnimatedVisibility keeps its content composed while the exit animation runs. The
            // inner check removes the caption at once when isWorking turns false, so only its
            // appearance is animated.
            AnimatedVisibility(isWorking) {
                if (isWorking) Text(
                    text = buttonInProgressCaption,
                    style = MaterialTheme.typography.labelMedium.copy(
                        textAlign = TextAlign.Center
                    ),
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold
                )
            }

            // Leaves room below the caption, or below the button when the caption is hidden,
            // before the card's bottom padding.
            Spacer(modifier = Modifier.height(10.dp))
        }
    }
}

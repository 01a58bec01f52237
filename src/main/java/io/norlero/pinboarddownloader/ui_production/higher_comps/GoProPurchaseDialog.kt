/*
 * Shows a modal upgrade prompt whose visibility is controlled entirely by the caller through the
 * show flag. Every way of closing it calls onDismiss: a back press or outside tap, the close icon
 * and the text button. Only the primary button calls onUpgradeClick. The body text formats count
 * into a string resource and passes the result through boldMarkup before displaying it.
 */
package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import io.norlero.pinboarddownloader.R
import io.norlero.pinboarddownloader.ui_production.base_comps.PrimaryActionButton3

@Composable
fun GoProPurchaseDialog(
    show: Boolean,
    count: Int,
    onDismiss: () -> Unit,
    onUpgradeClick: () -> Unit,
) {
    // When show is false nothing is composed. The dialog never hides itself, so onDismiss must set
    // show to false or the dialog stays on screen.
    if (show) {
        // Dialog calls onDismissRequest for a back press or a tap outside the content, so those
        // paths share the close icon's callback.
        Dialog(onDismissRequest = onDismiss) {
            // The Box stacks the close icon and the Column in the same area. clip comes before
            // background so the gradient is cut to the 24dp rounded corners. The top gradient
            // colour mixes surface with primary at a fraction of 0.06, giving about 94% surface
            // and 6% primary, then fades to plain surface at the bottom.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                lerp(
                                    MaterialTheme.colorScheme.surface,
                                    MaterialTheme.colorScheme.primary,
                                    0.06f
                                ),
                                MaterialTheme.colorScheme.surface
                            )
                        )
                    )
                    .padding(horizontal = 20.dp, vertical = 20.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Close icon (top end)
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .clickable(onClick = onDismiss),
                    tint = MaterialTheme.colorScheme.onSurface
                )

                // The 12dp top padding moves the centred content down, but it starts while the
                // close icon is still drawn at the top end.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 0.dp, top = 12.dp, end = 0.dp, bottom = 4.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    SubscriptionRocketIcon(size = 56.dp)
                    Spacer(Modifier.height(16.dp))

                    Text(
                        text = stringResource(id = R.string.pro_version_title),
                        style = MaterialTheme.typography.titleLarge.copy(
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold
                        ),
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(8.dp))
                    // The count is inserted into the format string first, so boldMarkup works on
                    // the finished sentence, including the number.
                    Text(
                        text = boldMarkup(
                            stringResource(
                                id = R.string.gopro_dialog_body,
                                count
                            )
                        ),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = MaterialTheme.colorScheme.onSurface
                        ),
                        textAlign = TextAlign.Center
                    )

                    Spacer(Modifier.height(28.dp))
                    // isBusy is fixed to false, so the button never shows a busy state here. The
                    // same subscribe string is used as both the visible label and the content
                    // description.
                    PrimaryActionButton3(
                        text = stringResource(id = R.string.free_version_subscribe),
                        contentDescription = stringResource(id = R.string.free_version_subscribe),
                        isBusy = false,
                        onClick = onUpgradeClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                    )

                    Spacer(Modifier.height(4.dp))
                    // This is a second, lower-emphasis way to close the dialog and calls the same
                    // onDismiss as the close icon.
                    TextButton(onClick = onDismiss) {
                        Text(stringResource(id = R.string.gopro_dialog_dismiss))
                    }
                }
            }
        }
    }
}

/*
 * Shows one error message as a rounded card on the theme's error container: an outlined error
 * icon, the message, and a text button whose click goes straight to onDismiss. The card keeps no
 * state of its own, so it stays on screen until the caller stops composing it after onDismiss.
 */
package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The error text on the error container, with an OK button that calls onDismiss. */
@Composable
fun ErrorCard(text: String, modifier: Modifier = Modifier, onDismiss: () -> Unit) {
    Surface(modifier, MaterialTheme.shapes.medium, MaterialTheme.colorScheme.errorContainer) {
        // The start padding of 12.dp matches the gap after the icon, while the end is only 4.dp
        // because the TextButton brings its own inner padding.
        Row(Modifier.padding(start = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.ErrorOutline, null, tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the message all the width the icon and button leave, so a long
            // message wraps instead of pushing the button off the card.
            Text(
                text,
                modifier = Modifier.weight(1f).padding(vertical = 12.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            TextButton(onClick = onDismiss, content = ComposableSingletonsErrorCard.okLabel)
        }
    }
}

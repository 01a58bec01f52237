/*
 * Draws a full-width progress banner with a spinner, the given message and a Cancel button. The
 * caller supplies the text and what Cancel does, and places the banner over the sign-in view
 * through modifier.
 */
package io.norlero.pinboarddownloader.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.norlero.pinboarddownloader.R

/** Banner above the sign-in WebView: a spinner, the message, and Cancel. */
@Composable
fun AuthSignInOverlay(message: String, onCancel: () -> Unit, modifier: Modifier = Modifier) {
    // surfaceVariant sets the banner apart from the page beneath it.
    Surface(modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceVariant) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A small indeterminate spinner, since no progress value is passed.
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(12.dp))
            // Its weight of 1 gives the message all the width the spinner and button leave, so
            // Cancel stays at the end of the row.
            Text(
                message,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            TextButton(onClick = onCancel) { Text(stringResource(R.string.auth_cancel)) }
        }
    }
}

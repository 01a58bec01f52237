/*
 * Keeps the home screen's fixed composable pieces as ready-made lambdas on a single object, so the
 * screen passes the same instances as slot content to its dialogs, buttons and the pro section
 * instead of building new lambdas. Every button here calls HomeController.dismissError() when
 * clicked, and its RowScope label comes from the matching label field. These fields are read only
 * when a button lambda runs, which is after the object is set up. Texts go through stringResource
 * during composition, so they follow the current resources. Apart from that controller call, the
 * lambdas hold and share no state.
 */
package io.norlero.pinboarddownloader.ui_production.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import io.norlero.pinboarddownloader.R
import io.norlero.pinboarddownloader.ui_production.controller.HomeController
import io.norlero.pinboarddownloader.ui_production.higher_comps.SubscriptionRocketIcon

/**
 * Stateless composable lambdas shared by the home screen (icons, dialog buttons and texts,
 * and the "pro unlocked" section content).
 */
internal object ComposableSingletonsHomeScreen
{
    // @JvmField exposes the lambda as a plain field with no getter, so other code reads it
    // directly.
    @JvmField
    internal val languageIcon: @Composable () -> Unit = @Composable {
        // Fixed at 24dp and tinted onSurface so it follows the active theme. Its content
        // description reuses the use-device-language string for accessibility.
        Icon(painter = painterResource(R.drawable.language), contentDescription = stringResource(R.string.use_device_language), modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.onSurface)
    }

    @JvmField
    internal val signedInOkLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.auth_ok))
    }

    @JvmField
    internal val signedInOkButton: @Composable () -> Unit = @Composable {
        // A filled Button gives OK the main emphasis. Closing the dialog only clears the error
        // through the controller.
        Button(onClick = { HomeController.dismissError() }, content = signedInOkLabel)
    }

    @JvmField
    internal val signedInTitle: @Composable () -> Unit = @Composable {
        // Shows the private-or-unavailable message even when the user is signed in.
        Text(text = stringResource(R.string.home_error_private_or_unavailable))
    }

    @JvmField
    internal val signInLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.auth_sign_in))
    }

    @JvmField
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.auth_cancel))
    }

    @JvmField
    internal val cancelButton: @Composable () -> Unit = @Composable {
        // TextButton gives cancel less emphasis than the filled OK buttons. It runs the same
        // dismissError call, so cancelling here also just closes the error.
        TextButton(onClick = { HomeController.dismissError() }, content = cancelLabel)
    }

    // Same text as signedInTitle, but a separate instance, so editing one leaves the other unchanged.
    @JvmField
    internal val signedOutTitle: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.home_error_private_or_unavailable))
    }

    @JvmField
    internal val unknownOkLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.auth_ok))
    }

    // Behaves like signedInOkButton but uses its own label from unknownOkLabel.
    @JvmField
    internal val unknownOkButton: @Composable () -> Unit = @Composable {
        Button(onClick = { HomeController.dismissError() }, content = unknownOkLabel)
    }

    @JvmField
    internal val authNoticeText: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.auth_notice))
    }

    // The ColumnScope receiver lets this plug into a column-based container's content slot. It
    // wraps everything in its own full-width Column so each child is centered horizontally.
    @JvmField
    internal val proUnlockedContent: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            SubscriptionRocketIcon(size = 72.dp)
            // Vertical gaps step 16dp after the icon, 8dp between title and body, and 12dp before
            // the check row.
            Spacer(modifier = Modifier.height(16.dp))
            // Copying headlineSmall keeps the theme's size scale and overrides only color and
            // weight.
            Text(text = stringResource(R.string.pro_thank_you_title), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineSmall.copy(color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold))
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = stringResource(R.string.thank_you_pro_unlocked), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface))
            Spacer(modifier = Modifier.height(12.dp))
            // The Row centers the icon and text as one group and lines them up vertically with
            // each other.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // A null contentDescription marks the check as decorative, so accessibility
                // services skip it and read the text beside it.
                Icon(imageVector = Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(modifier = Modifier.width(8.dp))
                // onSurfaceVariant makes this line quieter than the onSurface texts above it.
                Text(text = stringResource(R.string.pro_thank_you_no_limit), style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurfaceVariant))
            }
        }
    }
}

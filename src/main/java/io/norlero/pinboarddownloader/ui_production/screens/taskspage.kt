/*
 * Renders a static "what the app can do" section: a heading followed by six checkmark rows, each
 * row built by FeatureText from a string resource. TaskPageContent emits its children straight
 * into the caller's Column, so their order of calls is the on-screen order from top to bottom.
 */
package io.norlero.pinboarddownloader.ui_production.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ramcosta.composedestinations.navigation.DestinationsNavigator
import io.norlero.pinboarddownloader.R

/**
 * Lays out one row: a check icon tinted with the theme's primary colour, an 8dp gap, then the
 * text. The row's 8dp vertical padding on each side leaves 16dp of padding between neighbouring
 * rows.
 */
@Composable
fun FeatureText(text: String) {
    // Define the content for the row (icon and text).
    // Used Row for horizontal alignment and vertical centering.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement= Arrangement.Start
    ) {
        // Icon: a checkmark.
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null, // Decorative icon
            tint = MaterialTheme.colorScheme.primary
        )

        // Spacer for separation between icon and text
        Spacer(Modifier.width(8.dp))

        // Text: Takes the remaining horizontal space.
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.titleSmall.copy(color= MaterialTheme.colorScheme.onSurfaceVariant),
            textAlign= TextAlign.Start
        )
    }
}

/**
 * As a ColumnScope extension this can only be called inside a Column, and it stacks its pieces
 * vertically in that column.
 */
@Composable
fun ColumnScope.TaskPageContent(
    navigator: DestinationsNavigator
) {



    // The heading has no horizontal padding of its own, so it lines up with the caller's column
    // edge, while feature rows are indented by 16dp plus the icon.
    Text(
        text = stringResource(R.string.what_can_app_do),
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.titleSmall.copy(color= MaterialTheme.colorScheme.onSurfaceVariant),
        textAlign= TextAlign.Start
    )

    // The first row adds its own 8dp top padding, giving 24dp in total between the heading and the
    // first feature.
    Spacer(Modifier.height(16.dp))

    // Bullet list of the app's features from string resources
    FeatureText(text = stringResource(R.string.download_any_public_board))
    // Each further row is placed under the previous one in call order.
    FeatureText(text = stringResource(R.string.download_videos))
    FeatureText(text = stringResource(R.string.download_an_entire_user))
    FeatureText(text = stringResource(R.string.download_related_pins))
    FeatureText(text = stringResource(R.string.download_sections))
    FeatureText(text = stringResource(R.string.download_search_links))
}

/*
 * Holds one shared RowScope lambda that draws an "OK" label in the theme's labelLarge style,
 * created once so it can be reused as row content.
 */
package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsErrorCard {
    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "OK",
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

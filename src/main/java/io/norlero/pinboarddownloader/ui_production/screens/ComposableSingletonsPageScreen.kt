/*
 * Holds the page screen's close-button label as a single shared lambda, reusing one instance
 * instead of recreating it each time.
 */
package io.norlero.pinboarddownloader.ui_production.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource

import io.norlero.pinboarddownloader.R

/**
 * Stateless composable lambda used by the page screen's close button.
 */
internal object ComposableSingletonsPageScreen
{
    // The RowScope receiver matches a button's content slot, and the text resolves from resources
    // at composition.
    @JvmField
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.page_button_close))
    }
}

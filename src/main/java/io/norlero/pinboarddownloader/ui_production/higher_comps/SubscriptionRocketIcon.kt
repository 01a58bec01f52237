/*
 * Draws the rocket drawable at a square size given by the caller, with no content description and
 * with any modifiers the caller passes applied first.
 */
package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import io.norlero.pinboarddownloader.R

/** The Pro rocket; decorative, the text beside it says what it means. */
@Composable
fun SubscriptionRocketIcon(size: Dp, modifier: Modifier = Modifier) {
    Image(painter = painterResource(R.drawable.rocket), contentDescription = null, modifier = modifier.size(size))
}

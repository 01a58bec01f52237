/*
 * Draws a blocking overlay: a dimmed box whose pointer handler swallows every event, with a
 * centred card holding a title, a message and an endless spinner. Nothing inside reacts to input,
 * so the gate ends only when the caller stops composing it.
 */
package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.norlero.pinboarddownloader.R

/**
 * Covers the app while the trusted time can't be had (MainActivity shows it while
 * TimeTrust.awaitingNetwork is true): a scrim that takes every touch, and a card saying the device
 * is offline. TimeTrust keeps retrying by itself, so the popup offers no action.
 */
@Composable
fun OfflineGatePopup(modifier: Modifier = Modifier) {
    // The scrim and the touch blocking cover only the area that the passed modifier gives this
    // box.
    Box(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.6f))
            .pointerInput(Unit) {
                // This loop never exits by itself and ends only when the box leaves composition.
                // Consuming each change keeps taps and drags from reaching anything drawn beneath
                // the scrim.
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent().changes.forEach { it.consume() }
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // The 32.dp outer padding keeps the card off the edges of the scrim.
        Surface(shape = RoundedCornerShape(24.dp), modifier = Modifier.padding(32.dp)) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    stringResource(R.string.offline_gate_title),
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.offline_gate_message), textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
                // The spinner is indeterminate because the popup has no progress to show, only
                // that the wait goes on.
                CircularProgressIndicator()
            }
        }
    }
}

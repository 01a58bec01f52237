/*
 * Three stateless toggle switches for Compose, each drawing a pill-shaped track with a round thumb
 * that sits near the left or right end depending on checked. None of them keep their own state. A
 * tap calls onCheckedChange with the inverted value, and the thumb moves only after the caller
 * passes that value back as checked. The thumb position, and in two of the switches the colors,
 * animate toward targets worked out from checked, so recomposition with a new value starts the
 * transition.
 */
package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Both animations use the same 250 ms tween, so the color fade and the thumb slide finish
 * together.
 */
@Composable
fun ExplorerSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true,
) {
    // Animación de color de fondo
    val trackColor by
    animateColorAsState(
        targetValue = if (checked) Color(0xFF0A84FF) else MaterialTheme.colorScheme.surfaceVariant,
        animationSpec = tween(250),
        label = "trackColor"
    )

    // Animación de posición del pulgar
    val thumbOffset by animateDpAsState(
        targetValue = if (checked) 28.dp else 4.dp,
        animationSpec = tween(250), label = "thumbOffset"
    )

    // The track is 52 by 28 dp and the thumb is 20 dp, centered vertically, which leaves 4 dp
    // above and below. Unchecked, it spans 4 to 24 dp; checked, it spans 28 to 48 dp, which leaves
    // 4 dp at each end. clip comes before background so the fill is rounded, and indication null
    // means taps show no ripple.
    Box(modifier = modifier.width(52.dp).height(28.dp).clip(CircleShape).background(trackColor)
        .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = remember(enabled, onCheckedChange, checked) {
                {
                    // Clicks only toggle while enabled is set
                    if (enabled) onCheckedChange(!checked)
                }
            }
        )) {
        // El Pulgar
        Box(
            modifier = Modifier.size(20.dp).align(Alignment.CenterStart).offset(x = thumbOffset).clip(CircleShape)
                .background(Color.White))
    }
}

@Composable
fun GlowSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true,
) {

    val trackColor by animateColorAsState(
        targetValue = if (checked) MaterialTheme.colorScheme.primary.copy(alpha = 0.5f) else MaterialTheme.colorScheme.surfaceVariant,
        animationSpec = tween(300), label = "trackColor"
    )

    // This color also tints the track border at half alpha, so the border fades between gray and
    // primary together with the thumb.
    val thumbColor by animateColorAsState(
        targetValue = if (checked) MaterialTheme.colorScheme.primary else Color.Gray,
        animationSpec = tween(300), label = "thumbColor"
    )

    val thumbOffset by animateDpAsState(
        targetValue = if (checked) 28.dp else 2.dp,
        animationSpec = tween(300), label = "thumbOffset"
    )

    // The track is 54 dp wide and the thumb is 24 dp. An offset of 2 dp places the thumb at 2 to
    // 26 dp, and an offset of 28 dp places it at 28 to 52 dp. That leaves a 2 dp margin at each
    // end, matching the 2 dp left above and below in the 28 dp height.
    Box(
        modifier = modifier.width(54.dp).height(28.dp).clip(CircleShape).background(trackColor)
            .border(
                width = 1.dp,
                color = thumbColor.copy(alpha = 0.5f),
                shape = CircleShape
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = remember(enabled, onCheckedChange, checked) {
                    {
                        // The lambda is remembered with checked as a key, so each click reports
                        // the negation of the current value and not one captured earlier. With
                        // enabled false, clicks are ignored.
                        if (enabled) onCheckedChange(!checked)
                    }
                }
            )
    ) {
        Box(
            modifier = Modifier.size(24.dp).align(Alignment.CenterStart).offset(x = thumbOffset).clip(CircleShape)
                .background(thumbColor)
        )
    }
}

@Composable
fun MinimalSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true,
) {
    val thumbOffset by animateDpAsState(
        targetValue = if (checked) 22.dp else 2.dp,
        animationSpec = tween(200), label = "thumbOffset"
    )

    // The track color here is not animated, so it switches at once while the thumb slides over 200
    // ms.
    Box(
        modifier = modifier.width(40.dp).height(20.dp).clip(CircleShape).background(
            if (checked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(
                alpha = 0.2f
            )
        ).clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = remember(enabled, onCheckedChange, checked) {
                {
                    if (enabled) onCheckedChange(!checked)
                }
            }
        )
    ) {
        // The 16 dp thumb inside the 40 by 20 dp track spans 2 to 18 dp unchecked and 22 to 38 dp
        // checked, which keeps a 2 dp margin on all sides.
        Box(
            modifier = Modifier.size(16.dp).align(Alignment.CenterStart).offset(x = thumbOffset).clip(CircleShape)
                .background(MaterialTheme.colorScheme.surface)
        )
    }
}

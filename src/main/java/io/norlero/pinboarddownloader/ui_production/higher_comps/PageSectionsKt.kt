package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.norlero.pinboarddownloader.R

/**
 * Row content for a button. The text is read from R.string.stop during composition, so it follows
 * the current locale.
 */
internal val stopLabel1: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.stop))
}

internal val stopLabel2: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.stop))
}

/**
 * 4.dp of padding on each side of the 20.dp icon makes a 28.dp chip. With contentDescription set
 * to null, accessibility services treat the arrow as decorative.
 */
internal val arrowIcon: @Composable () -> Unit = {
    Box(
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

// Gradient edge that fades into the surface, with a round arrow chip at its end.
internal val animatedBackdrop: @Composable AnimatedVisibilityScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .width(56.dp)
            .background(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        MaterialTheme.colorScheme.surface.copy(alpha = 0.96f)
                    )
                )
            )
            .padding(end = 6.dp),
        contentAlignment = Alignment.CenterEnd
    ) {
        // A 999.dp radius is larger than half of any chip here, so the corners clamp into a full
        // pill or circle. Alpha 0.96f matches the gradient's end colour, so the chip sits on the
        // same tone.
        Surface(
            shape = RoundedCornerShape(999.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.96f),
            tonalElevation = 2.dp,
            content = arrowIcon
        )
    }
}

internal val stopLabel3: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.stop))
}

internal val openFolderLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.open_folder))
}

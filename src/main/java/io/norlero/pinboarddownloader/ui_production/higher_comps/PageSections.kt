/*
 * Holds the option and status blocks of the page screen: the image-quality chips and save-folder
 * field, the run progress with its Stop button, and the save-folder line with an open button.
 * Every value comes in as a parameter and every change goes out through a callback; the chip row's
 * own scroll state is the only state held here. Button and icon contents are kept as top-level
 * composable lambdas and passed in as content.
 */
package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import io.norlero.pinboarddownloader.pinterest.ImageQuality

/**
 * Row content for a button. The text is read from R.string.stop during composition, so it follows
 * the current locale.
 */
internal val stopLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.stop))
}

/**
 * Same label as stopLabel, with the string resolved at composition time.
 */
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

/**
 * Same Stop label again.
 */
internal val stopLabel3: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.stop))
}

/**
 * Label for the open-folder button in FolderSaveSection.
 */
internal val openFolderLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.open_folder))
}

/**
 * The options under the start actions: image quality as a row of chips (shown when showQuality is
 * true; the fading arrow at the end tells that the row scrolls on) and the folder under Downloads
 * the files are saved to.
 */
@Composable
fun OptionsSection(
    showQuality: Boolean,
    imageQuality: ImageQuality,
    onQualityChange: (ImageQuality) -> Unit,
    basePath: String,
    onBasePathChange: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // When showQuality is false, the title, the chips and their spacer are all left out,
        // leaving only the folder field.
        if (showQuality) {
            Text(stringResource(R.string.options_image_quality_title), style = MaterialTheme.typography.titleSmall)
            QualityChips(imageQuality, onQualityChange)
            Spacer(Modifier.height(16.dp))
        }
        // Every keystroke goes to onBasePathChange, and the field shows only what basePath holds,
        // so the caller must feed the new text back.
        OutlinedTextField(
            value = basePath,
            onValueChange = onBasePathChange,
            label = { Text(stringResource(R.string.options_save_to_folder)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun QualityChips(imageQuality: ImageQuality, onQualityChange: (ImageQuality) -> Unit) {
    // One scroll state drives both the chip row and the visibility of the fading arrow.
    val scroll = rememberScrollState()
    // The fixed 48.dp height gives the overlaid backdrop, which fills the height, the same height
    // as the chip row.
    Box(modifier = Modifier.fillMaxWidth().height(48.dp)) {
        Row(
            modifier = Modifier.fillMaxSize().horizontalScroll(scroll),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // There is one chip per ImageQuality entry in declaration order, and the entry equal
            // to imageQuality shows as selected.
            ImageQuality.entries.forEach { quality ->
                FilterChip(
                    selected = quality == imageQuality,
                    onClick = { onQualityChange(quality) },
                    label = { Text(stringResource(qualityLabel(quality))) }
                )
            }
        }
        // The arrow shows only while the row can scroll further right; once the row is scrolled to
        // the end, or when all chips fit, it fades out.
        AnimatedVisibility(
            visible = scroll.canScrollForward,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = fadeIn(),
            exit = fadeOut(),
            content = animatedBackdrop
        )
    }
}

/**
 * This is a when with no else, so a new ImageQuality entry fails to compile until it has a label
 * here.
 */
private fun qualityLabel(quality: ImageQuality): Int = when (quality) {
    ImageQuality.HIGHEST -> R.string.options_quality_highest
    ImageQuality.HIGH -> R.string.options_quality_high
    ImageQuality.MEDIUM -> R.string.options_quality_medium
    ImageQuality.LOW -> R.string.options_quality_low
}

/**
 * Counts of a run: found (queued), downloaded and failed. While finding, a Stop ends the finding
 * and lets what was found download; the bar shows finished items out of queued ones.
 */
@Composable
fun DownloadProgress(
    queued: Int,
    completed: Int,
    failed: Int,
    isFinding: Boolean,
    isActive: Boolean,
    wasStopped: Boolean,
    onStop: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.download_progress_title), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // While finding, the found count shares its row with a small spinner and the Stop button;
        // afterwards it is a plain line.
        if (isFinding) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(12.dp))
                Text("${stringResource(R.string.found_prefix)} $queued", modifier = Modifier.weight(1f))
                // The Stop button exists only while finding, so onStop can only be clicked then.
                OutlinedButton(onClick = onStop, content = stopLabel)
            }
        } else {
            Text("${stringResource(R.string.found_prefix)} $queued")
        }
        // The waiting text appears only while nothing has finished and the run is finding or
        // active. For example, completed 0, failed 0 and isActive true show the waiting text,
        // while completed 0 after the run shows the downloaded prefix with 0.
        if (completed == 0 && failed == 0 && (isFinding || isActive)) {
            Text(stringResource(R.string.downloaded_waiting))
        } else {
            Text("${stringResource(R.string.downloaded_prefix)} $completed")
        }
        // The failed line appears only when at least one item failed.
        if (failed > 0) {
            Text("${stringResource(R.string.failed_prefix)} $failed", color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(8.dp))
        // The bar is determinate only when queued is above 0, which also keeps the division away
        // from zero: queued 10, completed 4 and failed 1 give 0.5. With nothing queued yet but the
        // run busy, the bar is indeterminate; otherwise it is hidden.
        if (queued > 0) {
            LinearProgressIndicator(
                progress = { (completed + failed).toFloat() / queued },
                modifier = Modifier.fillMaxWidth()
            )
        } else if (isFinding || isActive) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // When wasStopped is true, a note in the error colour appears below the bar.
        if (wasStopped) {
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.run_stopped), color = MaterialTheme.colorScheme.error)
        }
    }
}

/** Where the files go (Download/<path>) and a button that opens that folder. */
@Composable
fun FolderSaveSection(
    path: String,
    onGotoPicturePath: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The path is shown under the fixed Download/ prefix, so a path of boards/cats shows
        // Download/boards/cats.
        Text("${stringResource(R.string.saving_to_prefix)} Download/$path", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        // The button only calls onGotoPicturePath, and opening the folder is left to the caller.
        OutlinedButton(onClick = onGotoPicturePath, modifier = Modifier.fillMaxWidth(), content = openFolderLabel)
    }
}

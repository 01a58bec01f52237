/*
 * Renders the explorer step of a page. It collects the found pins and the run progress from
 * PageController, filters the pins by media kind, lets the user tick pins on a grid, and passes
 * the ticked ones back through confirmExplorer. The filter, the ticked ids and the starting flag
 * live only in this composable's remembered state. Ticks are kept by pin id, so they survive
 * filter changes and new items arriving.
 */
package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import io.norlero.pinboarddownloader.R
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExplorerItem
import io.norlero.pinboarddownloader.ui_production.controller.PageController

/** Which pins the explorer grid shows. */
private enum class ExploreFilter(val label: Int) {
    ALL(R.string.explore_filter_all),
    IMAGES(R.string.explore_filter_images),
    VIDEOS(R.string.explore_filter_videos),
}

/**
 * A pin counts as video when it has video URLs itself or any of its slots has some, so a pin whose
 * only video sits in its second slot is listed under VIDEOS.
 */
private fun ExplorerItem.hasVideo(): Boolean =
    pin.videoUrls.isNotEmpty() || pin.slots.any { it.videoUrls.isNotEmpty() }

/**
 * The explorer: the pins found so far in a grid (they keep arriving while finding goes on), a
 * media filter, select all / none over the shown pins, and Download, which hands the ticked pins
 * to the controller once.
 */
@Composable
fun ExploringModeContent() {
    val items by PageController.explorerItems.collectAsState()
    val progress by PageController.progress.collectAsState()
    var filter by remember { mutableStateOf(ExploreFilter.ALL) }
    var selectedIds by remember { mutableStateOf(emptySet<String>()) }
    // Set to true on the first Download tap and never set back here, which disables the button so
    // that confirmExplorer runs once.
    var starting by remember { mutableStateOf(false) }

    // Recomputed on every recomposition from the latest items and filter.
    val shown = items.filter {
        when (filter) {
            ExploreFilter.ALL -> true
            ExploreFilter.IMAGES -> !it.hasVideo()
            ExploreFilter.VIDEOS -> it.hasVideo()
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            ExploreFilter.entries.forEach { f ->
                FilterChip(
                    selected = f == filter,
                    onClick = { filter = f },
                    label = { Text(stringResource(f.label)) },
                    modifier = Modifier.padding(end = 6.dp)
                )
            }
            Spacer(Modifier.weight(1f))
            // Adds only the ids currently shown, and ticks on pins hidden by the filter are kept.
            // With VIDEOS showing 3 of 10 pins and 2 images already ticked, this leaves 5 ticked.
            IconButton(onClick = { selectedIds = selectedIds + shown.map { it.pin.id } }) {
                selectAllIcon()
            }
            // Removes only the shown ids, so clearing under one filter leaves the ticks made under
            // the others.
            IconButton(onClick = { selectedIds = selectedIds - shown.map { it.pin.id }.toSet() }) {
                selectNoneIcon()
            }
        }

        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            if (shown.isEmpty()) {
                // With nothing to show, a spinner stands in while finding goes on, and after that
                // the empty text appears. An empty filter result can still sit beside ticks made
                // under another filter.
                if (progress.isFinding) CircularProgressIndicator() else Text(stringResource(R.string.explore_no_items))
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(96.dp),
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Pin ids key the grid cells, so a tile keeps its place and state as new items
                    // stream in. Ids must be unique within items, because the lazy grid rejects
                    // duplicate keys.
                    items(shown, key = { it.pin.id }) { item ->
                        val ticked = item.pin.id in selectedIds
                        ExploreTile(item, ticked) {
                            selectedIds = if (ticked) selectedIds - item.pin.id else selectedIds + item.pin.id
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // Sends ticked pins from all items, not just the shown ones, so pins ticked under another
        // filter are downloaded too.
        Button(
            onClick = {
                starting = true
                PageController.confirmExplorer(items.filter { it.pin.id in selectedIds })
            },
            enabled = !starting,
            modifier = Modifier.fillMaxWidth()
        ) {
            if (starting) {
                loadingIndicator()
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.explore_starting))
            } else {
                // The count is the size of the whole tick set, including ticks hidden by the
                // current filter.
                Text(stringResource(R.string.explore_download_count, selectedIds.size))
            }
        }
    }
}

@Composable
private fun ExploreTile(item: ExplorerItem, ticked: Boolean, onToggle: () -> Unit) {
    // The same shape is used for the clip and the border, so the selection border follows the
    // rounded corners.
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(shape)
            .then(if (ticked) Modifier.border(3.dp, MaterialTheme.colorScheme.primary, shape) else Modifier)
            .clickable(onClick = onToggle)
    ) {
        // Uses the same picture rule as the page header: the cover image, else the first image's
        // URL.
        AsyncImage(
            model = item.pin.coverImageUrl ?: item.pin.images.firstOrNull()?.url,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        // The play badge marks video pins, using the same hasVideo test as the filter.
        if (item.hasVideo()) {
            Icon(Icons.Filled.PlayCircle, null, tint = Color.White, modifier = Modifier.align(Alignment.Center))
        }
        if (ticked) {
            Icon(
                Icons.Filled.CheckCircle,
                null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)
            )
        }
    }
}

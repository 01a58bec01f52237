/*
 * Shows the discovery phase of a page: a spinner with a live count of found entities and a stop
 * button, driven by PageController's mode and discoveryCount flows. Both flows are collected as
 * Compose state. A LaunchedEffect keyed on the mode sets a local visibility flag, and while that
 * flag is false the function emits only fixed spacers. Tapping stop passes control to
 * PageController.stopDiscovery.
 */
package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.norlero.pinboarddownloader.R
import io.norlero.pinboarddownloader.data_models.PAGE_TYPE
import io.norlero.pinboarddownloader.pinterest.orchestrator.JobMode
import io.norlero.pinboarddownloader.ui_production.controller.PageController
import kotlinx.coroutines.delay

@Composable
fun DiscoveringModeContent(pageType: PAGE_TYPE) {
    // Hide the "Finding…" UI for a short delay (220 ms) and only show it if the mode is
    // still DISCOVERING afterwards, so short-lived DISCOVERING states don't flash.
    val showDiscoveringUi = remember { mutableStateOf(false) }
    val mode = PageController.mode.collectAsState()
    // Keyed on the mode value, so each mode change cancels the running effect and starts a new
    // one; leaving DISCOVERING during the delay cancels the pending reveal.
    LaunchedEffect(mode.value) {
        if (mode.value != JobMode.DISCOVERING) {
            showDiscoveringUi.value = false
            return@LaunchedEffect
        }
        // Forces the flag false for the whole wait, whatever value it held before.
        showDiscoveringUi.value = false
        delay(220)
        // Reads the flow's current value rather than the captured state, so the check reflects the
        // mode at the end of the delay.
        if (PageController.mode.value == JobMode.DISCOVERING) {
            showDiscoveringUi.value = true
        }
    }
    val discoveryCount = PageController.discoveryCount.collectAsState()

    // Returns before any string resources are resolved; while hidden, the placeholder reserves 32
    // dp in total.
    if (!showDiscoveringUi.value) {
        // Placeholder spacing while the discovering UI is hidden
        Spacer(Modifier.height(16.dp))
        Spacer(Modifier.height(16.dp))
        return
    }

    // BOARD maps to sections, USER and SEARCH_BOARDS to boards, and every other page type to
    // items.
    val entityLabel = when (pageType) {
        PAGE_TYPE.BOARD -> stringResource(R.string.page_discovery_subtype_sections)
        PAGE_TYPE.USER -> stringResource(R.string.page_discovery_subtype_boards)
        PAGE_TYPE.SEARCH_BOARDS -> stringResource(R.string.page_discovery_subtype_boards)
        else -> stringResource(R.string.page_discovery_subtype_items)
    }

    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator()
            Spacer(Modifier.width(16.dp))
            // The format string gets the label and the current count, and recomposes each time
            // discoveryCount emits.
            Text(
                text = stringResource(R.string.page_discovery_finding, entityLabel, discoveryCount.value)
            )
        }
    Spacer(Modifier.height(16.dp))
    Button(
        onClick = { PageController.stopDiscovery() },
        modifier = Modifier.fillMaxWidth(),
        content = { Text(text = stringResource(R.string.stop)) }
    )
}

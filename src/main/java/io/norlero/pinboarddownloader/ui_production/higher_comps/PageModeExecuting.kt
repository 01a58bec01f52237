/*
 * Renders the page's running-download screen from shared state flows, recomposing whenever they
 * emit. Entitlement comes from oalgo.is_entitled, and the progress snapshot and save path come
 * from PageController. Users who are not entitled first see a free-tier card with a subscribe
 * action. Below it are the progress display, an optional retry button, and either a stop or a back
 * button. A save-folder section follows once any download has completed.
 */
package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ramcosta.composedestinations.generated.destinations.SubscriptionScreenDestination
import com.ramcosta.composedestinations.navigation.DestinationsNavigator
import io.norlero.pinboarddownloader.R
import io.norlero.pinboarddownloader.settings.FreeUsageGuard
import io.norlero.pinboarddownloader.settings.oalgo
import io.norlero.pinboarddownloader.ui_production.base_comps.PrimaryActionButton3
import io.norlero.pinboarddownloader.ui_production.controller.PageController
import io.norlero.pinboarddownloader.utils.cor
import io.norlero.pinboarddownloader.utils.navigateToRoute

@Composable
fun ExecutingModeContent(
    navigator: DestinationsNavigator,
) {
    // The context is captured during composition so the subscribe and open-folder click handlers
    // can use it later.
    val context = LocalContext.current

    val isEntitled by oalgo.is_entitled.collectAsState()
    val progress = PageController.progress.collectAsState()
    val basePath = PageController.basePath.collectAsState()


    if (!isEntitled) {
        // Collected only inside this branch, so the free-tier flow is observed just while the user
        // is not entitled.
        val freeInfo by FreeUsageGuard.freeTierInfo.collectAsState()
        FreeVersionCard(tierInfo = freeInfo, showSubscribe = true, onSubscribe = {
            cor { navigateToRoute(context, SubscriptionScreenDestination.route) }
        })
        Spacer(modifier = Modifier.height(12.dp))
    }

    Spacer(modifier = Modifier.height(8.dp))

    // The active flag is true while some queued items are still unsettled and the run has not
    // ended; with 10 queued, 6 completed and 2 failed, 8 < 10 makes it true.
    DownloadProgress(
        progress.value.downloadsQueued,
        progress.value.downloadsCompleted,
        progress.value.downloadsFailed,
        progress.value.isFinding,
        progress.value.downloadsCompleted + progress.value.downloadsFailed < progress.value.downloadsQueued &&
                !progress.value.runEnded,
        progress.value.wasStopped,
        onStop = { PageController.stopFinding() }
    )

    Spacer(modifier = Modifier.height(16.dp))

    // Hidden while a retry is already running, and shown only when failed items are waiting.
    if (progress.value.retryPendingCount > 0 && !progress.value.isRetrying) {
        PrimaryActionButton3(
            title = stringResource(
                R.string.page_retry_failed_items,
                progress.value.retryPendingCount
            ),
            processTitle = stringResource(R.string.page_button_retrying),
            isProcess = false,
            canRedo = true,
            modifier = Modifier.fillMaxWidth(),
            onClick = { PageController.retryFailed() }
        )
        Spacer(modifier = Modifier.height(12.dp))
    }

    // Hard stop while the run has not ended
    if (!progress.value.runEnded) {
        Button(
            onClick = { PageController.stopRunHard() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("stop", fontSize = 20.sp) }
    }

    // Because this test is the negation of the stop condition, exactly one of the stop and back
    // buttons appears.
    if (progress.value.runEnded) {
        Spacer(modifier = Modifier.height(12.dp))
        Button(
            onClick = { PageController.closeToHome(navigator) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("back", fontSize = 20.sp) }
    }

    if (progress.value.downloadsCompleted > 0) {
        Spacer(modifier = Modifier.height(100.dp))

        // The click handler reads basePath.value when clicked, so it opens the path current at
        // that moment.
        FolderSaveSection(basePath.value, onGotoPicturePath = { PageController.openSaveFolder(context, basePath.value) })
    }
}

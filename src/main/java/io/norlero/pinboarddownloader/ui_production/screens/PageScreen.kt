/*
 * Renders the page-job screen from the state flows that PageController publishes, and switches its
 * layout and content by the current JobMode. The screen tells the controller when it is entered
 * and left for as long as it stays in composition. Back presses and the stop button both leave
 * through closeToHome. Mode, page info, error, network-pause banner and the purchase-alert flag
 * are read as Compose state, so a change to any of them recomposes the screen. Errors become
 * localized text through pageErrorToText, and the purchase dialog writes straight back into the
 * controller's flag.
 */
package io.norlero.pinboarddownloader.ui_production.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ramcosta.composedestinations.annotation.Destination
import com.ramcosta.composedestinations.annotation.RootGraph
import com.ramcosta.composedestinations.annotation.parameters.DeepLink
import com.ramcosta.composedestinations.generated.destinations.SubscriptionScreenDestination
import com.ramcosta.composedestinations.navigation.DestinationsNavigator

import io.norlero.pinboarddownloader.ITxt
import io.norlero.pinboarddownloader.R
import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.PAGE_TYPE
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.data_models.SearchEntity
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.data_models.User
import io.norlero.pinboarddownloader.graphs.main_graphs.INTENT_LURL_ARGUMENT_NAME
import io.norlero.pinboarddownloader.graphs.main_graphs.ROUTE_PAGE_COMING_FROM_MAIN_DEEPLINK
import io.norlero.pinboarddownloader.pinterest.orchestrator.JobMode
import io.norlero.pinboarddownloader.pinterest.other.AppError
import io.norlero.pinboarddownloader.pinterest.other.PageValidationReason
import io.norlero.pinboarddownloader.settings.FreeUsageGuard
import io.norlero.pinboarddownloader.settings.oalgo
import io.norlero.pinboarddownloader.ui.old_theme.AppTheme
import io.norlero.pinboarddownloader.ui_production.base_comps.ErrorCard
import io.norlero.pinboarddownloader.ui_production.base_comps.NetworkPauseBanner
import io.norlero.pinboarddownloader.ui_production.controller.PageController
import io.norlero.pinboarddownloader.ui_production.higher_comps.DiscoveringModeContent
import io.norlero.pinboarddownloader.ui_production.higher_comps.ExecutingModeContent
import io.norlero.pinboarddownloader.ui_production.higher_comps.ExploringModeContent
import io.norlero.pinboarddownloader.ui_production.higher_comps.GoProPurchaseDialog
import io.norlero.pinboarddownloader.ui_production.higher_comps.PageInfoHeader2
import io.norlero.pinboarddownloader.ui_production.higher_comps.ReadyModeContent
import io.norlero.pinboarddownloader.utils.cor
import io.norlero.pinboarddownloader.utils.navigateToRoute

/**
 * Destination of the root graph (Home is its start), also reachable by deep link: the URI suffix
 * after the route prefix becomes the argument named by INTENT_LURL_ARGUMENT_NAME.
 */
@Destination<RootGraph>(
    deepLinks = [
        DeepLink(
            uriPattern = "$ROUTE_PAGE_COMING_FROM_MAIN_DEEPLINK{$INTENT_LURL_ARGUMENT_NAME}"
        )
    ],
)
@Composable
fun PageScreen(navigator: DestinationsNavigator) {
    // Back presses are taken over, so leaving the screen goes through the controller rather than a
    // plain back-stack pop. The fallback branch's button makes the same call.
    BackHandler {
        PageController.closeToHome(navigator)
    }
    // Notify the controller when the page is entered and left
    DisposableEffect(Unit) {
        // Keyed on Unit, so the effect starts once when the screen enters composition and
        // recomposition does not restart it. onLeavePage runs only when the screen leaves
        // composition.
        PageController.onEnterPage()
        onDispose { PageController.onLeavePage() }
    }

    // The context is captured during composition because the upgrade callback runs later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // Each collectAsState subscribes to one controller flow, and every new value triggers
    // recomposition. Mode alone chooses the column modifier, whether the header shows, the content
    // branch and the bottom gap.
    val mode by PageController.mode.collectAsState()
    val pageInfo by PageController.pageInfo.collectAsState()
    val pageError by PageController.pageError.collectAsState()
    val networkPauseBanner by PageController.networkPauseBanner.collectAsState()
    // Drives the GoProPurchaseDialog
    val showPurchaseAlert by PageController.showPurchaseAlert.collectAsState()
    // Entitled users never see the free-limit dialog
    val isEntitled by oalgo.is_entitled.collectAsState()

    // Translate error to text in composable context
    val errorText = pageError?.let { error ->
        pageErrorToText(error)
    }

    // Page type falls back to BOARD while no page info is available
    val pageType = pageInfo?.pageType ?: PAGE_TYPE.BOARD

    // innerPadding from the system-bar insets is applied first, then 16dp on each side, so content
    // never sits under the status or navigation bars.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = AppTheme.extraColors.color_screen_back_0d7,
        contentWindowInsets = WindowInsets.systemBars,
    ) { innerPadding ->

        Column(
            modifier = if (mode == JobMode.EXPLORING) {
                // No outer vertical scroll while exploring
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 16.dp)
            } else {
                // Only non-exploring modes get the outer scroll. The remembered scroll state lives
                // only while this branch is composed.
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 16.dp)
                    .verticalScroll(rememberScrollState())
            },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Free-tier limit dialog, shown only for users without entitlement
            if (showPurchaseAlert && !isEntitled) {
                // Visibility is decided by the enclosing if, so show is always true here. Both
                // callbacks clear the flag; an entitled user can have the flag set and still see
                // nothing.
                GoProPurchaseDialog(
                    show = true,
                    count = FreeUsageGuard.currentLimit(),
                    onDismiss = { PageController.showPurchaseAlert.value = false },
                    onUpgradeClick = {
                        PageController.showPurchaseAlert.value = false
                        // Open the subscription screen
                        cor {
                            // The flag is cleared before navigation is started, so the dialog is
                            // removed whatever the navigation call then does.
                            navigateToRoute(
                                context = context,
                                route = SubscriptionScreenDestination.route,
                            )
                        }
                    },
                )
            }
            // Top gap before the banner, header and content.
            Spacer(modifier = Modifier.height(12.dp))

            // Network-pause banner: visible whenever the controller publishes a pause state
            AnimatedVisibility(
                visible = networkPauseBanner != null,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically(),
            ) {
                // The banner and its spacer share one Column, so they expand and shrink as a
                // single block.
                Column {
                    // During the exit animation AnimatedVisibility still composes this content,
                    // but networkPauseBanner is already null. This let then renders nothing, and
                    // the block empties while it shrinks.
                    networkPauseBanner?.let { banner ->
                        NetworkPauseBanner(
                            title = banner.title,
                            subtitle = banner.subtitle,
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                    }
                }
            }

            // Page info header for every mode except EXPLORING; a placeholder text
            // is shown while no known entity is available
            if (mode != JobMode.EXPLORING) {
                // Each branch smart-casts the entity so that the matching PageInfoHeader2 overload
                // is chosen. A null pageInfo, a null entity or any other type falls to else and
                // shows the enum name. With no page info that name is BOARD.
                when (val entity = pageInfo?.infoEntity) {
                    is Board -> PageInfoHeader2(entity, pageType)
                    is User -> PageInfoHeader2(entity, pageType)
                    is Pin -> PageInfoHeader2(entity, pageType)
                    is Section -> PageInfoHeader2(entity, pageType)
                    is SearchEntity -> PageInfoHeader2(entity, pageType)
                    else -> Text(text = pageType.name)
                }
                // The gap after the header exists only when a header is drawn, which keeps the
                // exploring layout tighter.
                Spacer(modifier = Modifier.height(12.dp))
            }

            // Error display (any error)
            errorText?.let { text ->
                ErrorCard(
                    text = text,
                    modifier = Modifier.fillMaxWidth(),
                    onDismiss = { PageController.dismissPageError() }
                )
                // The card stays until the controller publishes a null pageError. Dismissing only
                // asks the controller to do that.
                Spacer(modifier = Modifier.height(8.dp))
            }

            // Mode-specific content
            when (mode) {
                // DISCOVERING and READY receive the page type and EXPLORING receives nothing.
                // EXECUTING is the only mode whose content is given the navigator.
                JobMode.DISCOVERING -> {
                    DiscoveringModeContent(pageType)
                }
                JobMode.READY -> {
                    ReadyModeContent(pageType)
                }
                JobMode.EXPLORING -> {
                    ExploringModeContent()
                }
                JobMode.EXECUTING -> {
                    // The navigator is passed down so the executing content can navigate on its
                    // own.
                    ExecutingModeContent(navigator)
                }
                else -> {
                    // Other modes: show loading and a button back to home
                    Spacer(Modifier.height(24.dp))
                    // Any JobMode not matched above lands here. It shows a centered spinner with
                    // the page_loading text and offers a way out.
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        CircularProgressIndicator()
                        Spacer(Modifier.width(16.dp))
                        Text(stringResource(R.string.page_loading))
                    }
                    Spacer(Modifier.height(24.dp))
                    // Although labelled as stop, the button does exactly what a back press does
                    // and returns home through the controller.
                    Button(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            PageController.closeToHome(navigator)
                        }
                    ) {
                        // Unlike the other strings here, the label comes from ITxt instead of a
                        // string resource.
                        Text(ITxt.button_stop)
                    }
                }
            }

            // Bottom gap: smaller while exploring
            if (mode == JobMode.EXPLORING) {
                // Exploring mode ends with a 12dp gap.
                Spacer(modifier = Modifier.height(12.dp))
            } else {
                // The other modes end with 30dp, so the last content clears the bottom of the
                // scrolling column.
                Spacer(modifier = Modifier.height(30.dp))
            }
        }
    }
}

/**
 * Marked Composable because stringResource needs a composition. Both when expressions are used as
 * values and have no else, so every AppError.Page subtype and every PageValidationReason must be
 * listed. Adding a new one fails compilation until it is mapped here.
 */
@Composable
private fun pageErrorToText(error: AppError.Page): String {
    return when (error) {
        is AppError.Page.Validation -> when (error.reason) {
            // For example, Validation with RUN_ALREADY_STARTED yields the
            // page_error_run_already_started text. Each of the four reasons has its own string.
            PageValidationReason.RUN_ALREADY_STARTED -> stringResource(R.string.page_error_run_already_started)
            PageValidationReason.NO_SECTION_SELECTED -> stringResource(R.string.page_error_no_section_selected)
            PageValidationReason.NO_BOARD_SELECTED -> stringResource(R.string.page_error_no_board_selected)
            PageValidationReason.SAVE_FOLDER_EMPTY -> stringResource(R.string.page_error_save_folder_empty)
        }

        // OfflineTooLong and FatalRuntime are matched by equality instead of a type check, and
        // each maps to one fixed string.
        AppError.Page.OfflineTooLong -> stringResource(R.string.page_error_offline_too_long)

        // FatalRuntime uses page_error_run_could_not_continue. The resource name differs from the
        // error's name.
        AppError.Page.FatalRuntime -> stringResource(R.string.page_error_run_could_not_continue)
    }
}

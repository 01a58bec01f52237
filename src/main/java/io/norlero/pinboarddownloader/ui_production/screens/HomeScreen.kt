/*
 * Builds the home screen. It reads shared state from HomeController, the Koin-provided job
 * orchestrator, the entitlement holder and FreeUsageGuard, and it sends every user action back to
 * HomeController or the navigator. Open errors go two ways: a private or unavailable page becomes
 * a dialog chosen by sign-in status, and every other error becomes an ErrorCard under the input.
 * Below these come the fast-mode and theme switches, sign-in or sign-out, the Pro or free card,
 * the task content, and the device id with a copy button, with a language menu in the title row.
 */
package io.norlero.pinboarddownloader.ui_production.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.ramcosta.composedestinations.annotation.Destination
import com.ramcosta.composedestinations.annotation.RootGraph
import com.ramcosta.composedestinations.generated.destinations.ExamplespageDestination
import com.ramcosta.composedestinations.generated.destinations.HowToMakePublicScreenDestination
import com.ramcosta.composedestinations.generated.destinations.SubscriptionScreenDestination
import com.ramcosta.composedestinations.navigation.DestinationsNavigator
import io.norlero.pinboarddownloader.R
import io.norlero.pinboarddownloader.auth.AuthStatus
import io.norlero.pinboarddownloader.i18n.AppLanguage
import io.norlero.pinboarddownloader.pinterest.orchestrator.PinterestJobOrchestrator
import io.norlero.pinboarddownloader.pinterest.other.AppError
import io.norlero.pinboarddownloader.pinterest.other.HomeValidationReason
import io.norlero.pinboarddownloader.settings.FreeUsageGuard
import io.norlero.pinboarddownloader.settings.oalgo
import io.norlero.pinboarddownloader.settings.save_settings_a
import io.norlero.pinboarddownloader.ui.old_theme.AppTheme
import io.norlero.pinboarddownloader.ui_production.base_comps.ErrorCard
import io.norlero.pinboarddownloader.ui_production.base_comps.PrimaryActionButton1
import io.norlero.pinboarddownloader.ui_production.base_comps.SecondaryActionButton2
import io.norlero.pinboarddownloader.ui_production.base_comps.SectionCard
import io.norlero.pinboarddownloader.ui_production.base_comps.SwitchRow
import io.norlero.pinboarddownloader.ui_production.controller.HomeController
import io.norlero.pinboarddownloader.ui_production.higher_comps.FreeVersionCard
import io.norlero.pinboarddownloader.ui_production.higher_comps.InputPart2
import io.norlero.pinboarddownloader.utils.cor
import org.koin.java.KoinJavaComponent

/** The language choices: the tag AppLanguage.set takes, and its name. */
private val languages = listOf(
    "system" to R.string.use_device_language,
    "en" to R.string.language_english,
    "ar" to R.string.language_arabic,
    "bn" to R.string.language_bengali,
    "de" to R.string.language_german,
    "es" to R.string.language_spanish,
    "es-MX" to R.string.language_spanish_mexico,
    "fr" to R.string.language_french,
    "hi" to R.string.language_hindi,
    "id" to R.string.language_indonesian,
    "ko" to R.string.language_korean,
    "pt" to R.string.language_portuguese,
    "pt-BR" to R.string.language_portuguese_brazil,
)

/**
 * Start destination of the root graph: the link field and Start, the open errors, the settings
 * (fast mode, theme, language), sign-in, and the free or Pro card.
 */
@Destination<RootGraph>(start = true)
@Composable
fun HomeScreen(destinationsNavigator: DestinationsNavigator) {
    // The context is captured for the actions that need it: start, sign-in, sign-out, the theme
    // change and the store link.
    val context = LocalContext.current
    // The orchestrator is fetched from Koin once and kept by remember, so recompositions reuse the
    // same instance.
    val orchestrator = remember { KoinJavaComponent.get<PinterestJobOrchestrator>(PinterestJobOrchestrator::class.java) }
    // Each collectAsState here recomposes the screen when its flow emits. The error comes from the
    // orchestrator, and most of the other values come from HomeController.
    val input by HomeController.input.collectAsState()
    val isRunning by HomeController.isRunning.collectAsState()
    val homeError by orchestrator.homeError.collectAsState()
    val authStatus by HomeController.authStatus.collectAsState()
    val isSignInActive by HomeController.isSignInActive.collectAsState()
    val templatesEnabled by HomeController.templatesEnabled.collectAsState()
    val isDark by HomeController.is_dark.collectAsState()
    val showUpdate by HomeController.show_update.collectAsState()
    val deviceId by HomeController.deviceIdState.collectAsState()
    // Entitlement is read from oalgo, not from HomeController.
    val isEntitled by oalgo.is_entitled.collectAsState()

    // A private or unavailable page opens a dialog; signed out, it offers sign-in and the way to
    // make the board public.
    if (homeError is AppError.Home.PrivateOrUnavailable) {
        // Only the PrivateOrUnavailable error reaches this when. The when covers all three
        // AuthStatus values, and in each case a tap outside the dialog dismisses the error.
        when (authStatus) {
            // When signed in, the dialog says that sign-in is already done and offers only OK.
            AuthStatus.SIGNED_IN -> AlertDialog(
                onDismissRequest = { HomeController.dismissError() },
                confirmButton = ComposableSingletonsHomeScreen.signedInOkButton,
                title = ComposableSingletonsHomeScreen.signedInTitle,
                text = { Text(stringResource(R.string.auth_private_link_already_signed_in)) },
            )
            // When signed out, the confirm button clears the error before starting sign-in, so the
            // dialog closes as sign-in opens.
            AuthStatus.SIGNED_OUT -> AlertDialog(
                onDismissRequest = { HomeController.dismissError() },
                confirmButton = {
                    Button(
                        onClick = { HomeController.dismissError(); HomeController.signIn(context) },
                        content = ComposableSingletonsHomeScreen.signInLabel,
                    )
                },
                dismissButton = ComposableSingletonsHomeScreen.cancelButton,
                title = ComposableSingletonsHomeScreen.signedOutTitle,
                text = {
                    Column {
                        Text(stringResource(R.string.auth_private_link_message))
                        // Clearing the error before navigating keeps the dialog from showing again
                        // on return.
                        TextButton(onClick = {
                            HomeController.dismissError()
                            destinationsNavigator.navigate(HowToMakePublicScreenDestination)
                        }) { Text(stringResource(R.string.auth_how_to_make_public)) }
                    }
                },
            )
            // While the sign-in status is not yet known, only a notice and OK are shown.
            AuthStatus.UNKNOWN -> AlertDialog(
                onDismissRequest = { HomeController.dismissError() },
                confirmButton = ComposableSingletonsHomeScreen.unknownOkButton,
                text = ComposableSingletonsHomeScreen.authNoticeText,
            )
        }
    }

    // Safe-drawing insets produce innerPadding, which keeps the content clear of the system bars
    // and cutouts.
    Scaffold(
        Modifier.fillMaxSize(),
        containerColor = AppTheme.extraColors.color_screen_back,
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { innerPadding ->
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(innerPadding).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.app_name),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // The title's weight pushes the language menu to the end of the row.
                LanguageMenu()
            }
            // The update button shows only while HomeController's show_update flow is true.
            if (showUpdate) {
                Spacer(Modifier.height(12.dp))
                // If no store app is present, openStorePage shows a toast instead of letting the
                // exception through.
                PrimaryActionButton1(stringResource(R.string.update_the_app), onClick = { openStorePage(context) }, Modifier.fillMaxWidth())
            }
            Spacer(Modifier.height(16.dp))

            // The running flag goes to the input as isWorking, and Start passes the context on to
            // HomeController.
            InputPart2(
                input = input,
                isWorking = isRunning,
                onInputChange = { HomeController.setInput(it) },
                onStartClick = { HomeController.onStartClick(context) },
                onExamplesClick = { destinationsNavigator.navigate(ExamplespageDestination) },
            )
            // The private error is left to the dialog above. Every other error shows here as a
            // card whose dismiss clears it.
            homeError?.takeIf { it !is AppError.Home.PrivateOrUnavailable }?.let { error ->
                Spacer(Modifier.height(12.dp))
                ErrorCard(homeErrorToText(error), Modifier.fillMaxWidth(), onDismiss = { HomeController.dismissError() })
            }
            Spacer(Modifier.height(16.dp))

            SectionCard(Modifier.fillMaxWidth()) {
                // The approach cannot change during a run, so the switch rests then.
                SwitchRow(
                    stringResource(R.string.home_fast_mode_title),
                    stringResource(R.string.home_fast_mode_subtitle),
                    templatesEnabled,
                    onClick = { HomeController.setTemplatesEnabled(!templatesEnabled) },
                    enabled = !isRunning,
                )
                // The theme change runs before the settings save inside the same cor block, so the
                // save follows the change.
                SwitchRow(stringResource(R.string.home_theme), null, isDark, onClick = {
                    cor {
                        HomeController.on_theme_change(context)
                        save_settings_a(context)
                    }
                })
            }
            Spacer(Modifier.height(16.dp))

            // When signed in, only Sign out shows; otherwise Sign in shows, disabled while a
            // sign-in is already under way.
            if (authStatus == AuthStatus.SIGNED_IN) {
                SecondaryActionButton2(stringResource(R.string.auth_sign_out), onClick = { HomeController.signOut(context) }, Modifier.fillMaxWidth())
            } else {
                SecondaryActionButton2(
                    stringResource(R.string.auth_sign_in),
                    onClick = { HomeController.signIn(context) },
                    Modifier.fillMaxWidth(),
                    enabled = !isSignInActive,
                )
            }
            // The make-public guide can be reached here as well as from the private-page dialog.
            TextButton(onClick = { destinationsNavigator.navigate(HowToMakePublicScreenDestination) }) {
                Text(stringResource(R.string.auth_how_to_make_public))
            }
            Spacer(Modifier.height(16.dp))

            // Entitled users see the Pro card. The free-tier info is collected only in the other
            // branch, so it is watched only while the user is not entitled.
            if (isEntitled) {
                SectionCard(Modifier.fillMaxWidth(), content = ComposableSingletonsHomeScreen.proUnlockedContent)
            } else {
                val freeInfo by FreeUsageGuard.freeTierInfo.collectAsState()
                FreeVersionCard(
                    tierInfo = freeInfo,
                    showSubscribe = true,
                    onSubscribe = { destinationsNavigator.navigate(SubscriptionScreenDestination) },
                )
            }
            Spacer(Modifier.height(24.dp))

            // The task content is composed inside this scrolling column and uses the same
            // navigator.
            TaskPageContent(destinationsNavigator)
            Spacer(Modifier.height(24.dp))

            val clipboard = LocalClipboardManager.current
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${stringResource(R.string.device_id_label)}: $deviceId",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Copies the device id shown beside it to the clipboard as plain text.
                TextButton(onClick = { clipboard.setText(AnnotatedString(deviceId)) }) { Text(stringResource(R.string.copy)) }
            }
        }
    }
}

/** The language icon; its menu applies the chosen tag through AppLanguage, marking the current one. */
@Composable
private fun LanguageMenu() {
    val context = LocalContext.current
    // The menu's open flag is local to this composable and starts closed.
    var open by remember { mutableStateOf(false) }
    Box {
        // The icon only opens the menu, while choosing a language and closing the menu happen in
        // the items.
        IconButton(onClick = { open = true }, content = ComposableSingletonsHomeScreen.languageIcon)
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The current tag is read each time the open menu composes, so the check mark follows
            // the last choice.
            val current = AppLanguage.currentTag(context)
            // Each item closes the menu before applying its tag through AppLanguage.set, and the
            // item whose tag equals the current one gets a check mark.
            languages.forEach { (tag, name) ->
                DropdownMenuItem(
                    text = { Text(stringResource(name)) },
                    onClick = { open = false; AppLanguage.set(context, tag) },
                    trailingIcon = { if (tag == current) Icon(Icons.Filled.Check, null) },
                )
            }
        }
    }
}

/** Opens the app's store page; where no store app answers, a toast says to open it by hand. */
private fun openStorePage(context: Context) {
    try {
        // The market URI names this app's own package, so the store opens on this app's page.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}")))
    } catch (e: ActivityNotFoundException) {
        // When no activity can handle the URI, the exception is caught and a long toast is shown
        // instead.
        Toast.makeText(context, context.getString(R.string.open_gp_manually_error), Toast.LENGTH_LONG).show()
    }
}

/** A when with no else, so a new open error fails to compile until it has a text here. */
@Composable
private fun homeErrorToText(error: AppError.Home): String = when (error) {
    is AppError.Home.Validation -> when (error.reason) {
        // Each validation reason maps to its own message, and this inner when is also exhaustive
        // over HomeValidationReason with no else.
        HomeValidationReason.URL_BLANK -> stringResource(R.string.home_error_invalid_url_blank)
        HomeValidationReason.URL_MULTILINE -> stringResource(R.string.home_error_invalid_url_single_line)
        HomeValidationReason.MALFORMED_URL -> stringResource(R.string.home_error_invalid_url_malformed)
        HomeValidationReason.NOT_PINTEREST_LINK -> stringResource(R.string.home_error_invalid_url_not_pinterest)
        HomeValidationReason.PIN_IT_MISSING_CODE -> stringResource(R.string.home_error_invalid_url_pin_it_missing_code)
        HomeValidationReason.FULL_LINK_REQUIRED -> stringResource(R.string.home_error_invalid_url_full_link)
        HomeValidationReason.IDEAS_NOT_SUPPORTED -> stringResource(R.string.home_error_invalid_url_ideas_not_supported)
        HomeValidationReason.LOGIN_NOT_SUPPORTED -> stringResource(R.string.home_error_invalid_url_login_not_supported)
    }
    is AppError.Home.RetryableOpenFailure, AppError.Home.UnexpectedOpenFailure ->
        stringResource(R.string.home_error_try_again)
    // The retryable and unexpected failures above share one try-again text. The private case below
    // is never reached from HomeScreen, which filters it out before calling, but it keeps the when
    // exhaustive.
    AppError.Home.UnsupportedLink -> stringResource(R.string.home_error_unsupported_link)
    is AppError.Home.PrivateOrUnavailable -> stringResource(R.string.home_error_private_or_unavailable)
}

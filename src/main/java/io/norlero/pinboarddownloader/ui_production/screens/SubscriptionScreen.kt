package io.norlero.pinboarddownloader.ui_production.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.ramcosta.composedestinations.annotation.Destination
import com.ramcosta.composedestinations.annotation.RootGraph
import com.ramcosta.composedestinations.navigation.DestinationsNavigator
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PackageType
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.awaitOfferings
import io.norlero.pinboarddownloader.R
import io.norlero.pinboarddownloader.settings.FreeUsageGuard
import io.norlero.pinboarddownloader.settings.getCurrentCustomerInfo2Res
import io.norlero.pinboarddownloader.settings.makePurchaseBlock
import io.norlero.pinboarddownloader.settings.o_cat
import io.norlero.pinboarddownloader.settings.oalgo
import io.norlero.pinboarddownloader.ui.old_theme.AppTheme
import io.norlero.pinboarddownloader.ui_production.controller.HomeController
import io.norlero.pinboarddownloader.ui_production.higher_comps.FreeVersionCard
import io.norlero.pinboarddownloader.ui_production.higher_comps.SubscriptionRocketIcon
import io.norlero.pinboarddownloader.utils.cor
import io.norlero.pinboarddownloader.utils.findActivity
import io.norlero.pinboarddownloader.utils.startActivityCatching
import io.norlero.pinboarddownloader.utils.toast

private const val PLAY_SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions"

/**
 * The Pro plans. Without an entitlement it lists the plans the store offers (buying one goes
 * through makePurchaseBlock, which clears HomeController.isbuying when the store answers) and the
 * free version the user is on; with one it thanks the user and offers to cancel the subscription.
 * Restore reads the current customer info, which sets the entitlement either way.
 */
@Destination<RootGraph>
@Composable
fun SubscriptionScreen(destinationsNavigator: DestinationsNavigator) {
    val context = LocalContext.current
    val isEntitled by oalgo.is_entitled.collectAsState()
    val isBuying by HomeController.isbuying.collectAsState()
    val freeInfo by FreeUsageGuard.freeTierInfo.collectAsState()
    var packages by remember { mutableStateOf<List<Package>>(emptyList()) }
    var restoring by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        packages = try {
            Purchases.sharedInstance.awaitOfferings().current?.availablePackages.orEmpty()
        } catch (e: Exception) {
            Firebase.crashlytics.recordException(e)
            emptyList()
        }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = AppTheme.extraColors.color_screen_back_0d7,
        contentWindowInsets = WindowInsets.systemBars,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(modifier = Modifier.fillMaxWidth()) {
                IconButton(onClick = { destinationsNavigator.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            }
            SubscriptionRocketIcon(size = 72.dp)
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.pro_version_title),
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
            )
            Spacer(Modifier.height(8.dp))

            if (isEntitled) {
                Text(stringResource(R.string.pro_thank_you_title), style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.thank_you_pro_unlocked), textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                FeatureLine(stringResource(R.string.pro_thank_you_no_limit))
                Spacer(Modifier.height(24.dp))
                OutlinedButton(
                    onClick = {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_SUBSCRIPTIONS_URL))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        if (!startActivityCatching(context, intent)) {
                            cor { toast(context.getString(R.string.open_gp_manually_error), context) }
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(R.string.subscription_cancel_subscription)) }
            } else {
                Text(stringResource(R.string.pro_version_pitch), textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
                packages.forEach { pkg ->
                    PlanCard(pkg, isBuying) {
                        val activity = context.findActivity() ?: return@PlanCard
                        HomeController.isbuying.value = true
                        makePurchaseBlock(activity, pkg)
                    }
                    Spacer(Modifier.height(12.dp))
                }
                // The plan the user is on until a purchase or a restore gives the entitlement.
                FreeVersionCard(tierInfo = freeInfo)
            }

            Spacer(Modifier.height(16.dp))
            TextButton(
                onClick = {
                    restoring = true
                    cor {
                        try {
                            o_cat.process_customer_info(getCurrentCustomerInfo2Res())
                        } catch (e: Exception) {
                            Firebase.crashlytics.recordException(e)
                        }
                        restoring = false
                    }
                },
                enabled = !restoring && !isBuying
            ) {
                if (restoring) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text(stringResource(R.string.subscription_restore_purchase))
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/** One plan: its name, what it gives, and the button that buys it. */
@Composable
private fun PlanCard(pkg: Package, isBuying: Boolean, onBuy: () -> Unit) {
    val (title, feats) = when (pkg.packageType) {
        PackageType.MONTHLY -> R.string.subscription_plan_monthly_title to
            listOf(R.string.feat_unlimited, R.string.feat_pay_monthly, R.string.feat_cancel_anytime)
        PackageType.LIFETIME -> R.string.subscription_plan_lifetime_title to
            listOf(R.string.feat_unlimited, R.string.feat_pay_once, R.string.feat_restore)
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(title), style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
            feats.forEach { FeatureLine(stringResource(it)) }
            Button(onClick = onBuy, enabled = !isBuying, modifier = Modifier.fillMaxWidth()) {
                if (isBuying) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.free_version_subscribe))
                }
            }
        }
    }
}

@Composable
private fun FeatureLine(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

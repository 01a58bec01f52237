/*
 * Starts a RevenueCat purchase of one package from the given activity and returns at once, with
 * the outcome arriving later through callbacks.
 */
package io.norlero.pinboarddownloader.settings

import android.app.Activity

import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.purchaseWith

import io.norlero.pinboarddownloader.ui_production.controller.HomeController

internal fun makePurchaseBlock(theactivi: Activity, packagex: Package) {
    val purchaseParams =
        PurchaseParams.Builder(theactivi, packagex).build()
    // Both callbacks clear HomeController.isbuying, so errors and user cancellations reset it too;
    // only success passes the customer info to o_cat.process_customer_info.
    Purchases.sharedInstance.purchaseWith(
        purchaseParams,
        onError = { error, userCancelled ->
            HomeController.isbuying.value = false
        },
        onSuccess = { storeTransaction, customerInfo ->
            o_cat.process_customer_info(customerInfo)
            HomeController.isbuying.value = false
        }
    )
}

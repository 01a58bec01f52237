/*
 * Suspends until the shared Purchases instance returns customer info, using the SDK's default
 * cache policy.
 */
package io.norlero.pinboarddownloader.settings

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.awaitCustomerInfo

internal suspend fun getCurrentCustomerInfo2(): CustomerInfo {
    return Purchases.sharedInstance.awaitCustomerInfo()
}

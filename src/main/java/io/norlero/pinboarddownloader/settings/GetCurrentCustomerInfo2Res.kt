/*
 * Suspends for current customer info; FETCH_CURRENT makes RevenueCat fetch from its backend rather
 * than return cached data.
 */
package io.norlero.pinboarddownloader.settings

import com.revenuecat.purchases.CacheFetchPolicy
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.awaitCustomerInfo

internal suspend fun getCurrentCustomerInfo2Res(): CustomerInfo {
    return Purchases.sharedInstance.awaitCustomerInfo(CacheFetchPolicy.FETCH_CURRENT)
}

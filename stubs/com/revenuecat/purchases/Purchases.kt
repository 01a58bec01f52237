// Stand-in for RevenueCat's Purchases SDK (billing), which can't be had here. There is no store
// behind it: every customer has no active entitlement and no purchase goes through. A paid
// CustomerInfo exists only where a test builds one itself.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context

class Purchases private constructor(val appUserID: String) {
    companion object {
        lateinit var sharedInstance: Purchases
            private set

        /** The API key is not used: no store is reached, so a blank key is no error. */
        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases(configuration.appUserID ?: "").also { sharedInstance = it }
    }
}

class PurchasesConfiguration private constructor(val apiKey: String, val appUserID: String?) {
    class Builder(context: Context, private val apiKey: String) {
        private var appUserID: String? = null
        fun appUserID(id: String?) = apply { appUserID = id }
        fun build() = PurchasesConfiguration(apiKey, appUserID)
    }
}

enum class CacheFetchPolicy { CACHED_OR_FETCHED, FETCH_CURRENT }

class EntitlementInfo(val identifier: String, val isActive: Boolean)

class EntitlementInfos(val all: Map<String, EntitlementInfo>) {
    val active: Map<String, EntitlementInfo> get() = all.filterValues { it.isActive }
}

class CustomerInfo(val originalAppUserId: String, val entitlements: EntitlementInfos)

class Package(val identifier: String)

class StoreTransaction(val orderId: String)

class PurchasesError(val message: String)

class PurchaseParams private constructor(val activity: Activity, val packageToPurchase: Package) {
    class Builder(private val activity: Activity, private val packageToPurchase: Package) {
        fun build() = PurchaseParams(activity, packageToPurchase)
    }
}

/** The customer as this stand-in knows them: nothing bought, whatever the policy. */
suspend fun Purchases.awaitCustomerInfo(fetchPolicy: CacheFetchPolicy = CacheFetchPolicy.CACHED_OR_FETCHED): CustomerInfo =
    CustomerInfo(appUserID, EntitlementInfos(emptyMap()))

/** No store answers here, so every purchase fails (not as a user cancel). */
fun Purchases.purchaseWith(
    purchaseParams: PurchaseParams,
    onError: (error: PurchasesError, userCancelled: Boolean) -> Unit,
    onSuccess: (storeTransaction: StoreTransaction, customerInfo: CustomerInfo) -> Unit,
) = onError(PurchasesError("No store is available to buy ${purchaseParams.packageToPurchase.identifier}"), false)

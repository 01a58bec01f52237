// Stand-in for RevenueCat's Purchases SDK (billing), which can't be had here. There is no store
// behind it: it offers a monthly and a lifetime plan, no purchase goes through, and the customer
// has no active entitlement unless a test's own call puts one in storeEntitlements.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context

class Purchases private constructor(val appUserID: String) {
    /** What the store holds for this customer; nothing in the app writes it. */
    val storeEntitlements = mutableMapOf<String, EntitlementInfo>()

    companion object {
        lateinit var sharedInstance: Purchases
            private set

        /** The API key is not used: no store is reached, so a blank key is no error. */
        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases(configuration.appUserID ?: "").also { sharedInstance = it }
    }
}

class PurchasesConfiguration private constructor(val apiKey: String, val appUserID: String?) {
    /**
     * The context is ignored here, whereas RevenueCat's builder uses it to reach the device's
     * store.
     */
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

enum class PackageType { MONTHLY, LIFETIME }

class Package(val identifier: String, val packageType: PackageType)

class Offering(val identifier: String, val availablePackages: List<Package>)

class Offerings(val current: Offering?)

class StoreTransaction(val orderId: String)

class PurchasesError(val message: String)

class PurchaseParams private constructor(val activity: Activity, val packageToPurchase: Package) {
    class Builder(private val activity: Activity, private val packageToPurchase: Package) {
        fun build() = PurchaseParams(activity, packageToPurchase)
    }
}

/** The customer as the store holds them, whatever the policy. */
suspend fun Purchases.awaitCustomerInfo(fetchPolicy: CacheFetchPolicy = CacheFetchPolicy.CACHED_OR_FETCHED): CustomerInfo =
    CustomerInfo(appUserID, EntitlementInfos(storeEntitlements.toMap()))

/** The plans on sale: the default offering, with a monthly and a lifetime package. */
suspend fun Purchases.awaitOfferings(): Offerings =
    Offerings(Offering("default", listOf(Package("\$rc_monthly", PackageType.MONTHLY), Package("\$rc_lifetime", PackageType.LIFETIME))))

/** No store answers here, so every purchase fails (not as a user cancel). */
fun Purchases.purchaseWith(
    purchaseParams: PurchaseParams,
    onError: (error: PurchasesError, userCancelled: Boolean) -> Unit,
    onSuccess: (storeTransaction: StoreTransaction, customerInfo: CustomerInfo) -> Unit,
) = onError(PurchasesError("No store is available to buy ${purchaseParams.packageToPurchase.identifier}"), false)

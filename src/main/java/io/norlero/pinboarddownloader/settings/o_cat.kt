package io.norlero.pinboarddownloader.settings

import com.revenuecat.purchases.CustomerInfo

object o_cat {
    /** Entitled while the customer has any active entitlement. */
    fun process_customer_info(customerInfo: CustomerInfo) {
        oalgo.is_entitled.value = customerInfo.entitlements.active.isNotEmpty()
    }
}

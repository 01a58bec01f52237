package io.norlero.pinboarddownloader.settings

/** Named by the helper classes (ValueHelpers.purchaseManagerInstance); it holds nothing. */
object PurchaseManager

/*
 * Holds the public API key that MyApplication passes to RevenueCat when it configures purchases.
 */
package io.norlero.pinboarddownloader

val REVENUECAT_PUBLIC_KEY = ""

package io.norlero.pinboarddownloader.settings

/**
 * Named by the helper classes (CastHelpers.applyOverrides); there are no overrides, so the
 * premium state passes through unchanged.
 */
object StartupEntitlements {
    fun applyEntitlementOverrides(premium: Boolean): Boolean = premium
}

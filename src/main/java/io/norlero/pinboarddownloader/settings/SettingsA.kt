/*
 * Holds local UI settings; a null is_dark means no stored preference.
 */
package io.norlero.pinboarddownloader.settings

data class SettingsA(
    val is_dark: Boolean? = null
)

/*
 * Holds fixed JSON values, matched by property name when overridden.
 */
package io.norlero.pinboarddownloader.pinterest.configs

data class JsonValues(
    val profile: String,
)

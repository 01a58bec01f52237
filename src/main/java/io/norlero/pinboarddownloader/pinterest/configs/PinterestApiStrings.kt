package io.norlero.pinboarddownloader.pinterest.configs

// Single root object to be replaced by JSON
data class PinterestApiStrings(
    val jsonKeys: JsonKeys,
    val jsonValues: JsonValues,
    val typeTokens: TypeTokens
)

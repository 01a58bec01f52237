package io.norlero.pinboarddownloader.pinterest.parsers

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.StreamReadFeature
import com.fasterxml.jackson.core.json.JsonReadFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.jayway.jsonpath.Configuration
import com.jayway.jsonpath.DocumentContext
import com.jayway.jsonpath.Option
import com.jayway.jsonpath.spi.json.JacksonJsonProvider
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider

val factory: JsonFactory = JsonFactory.builder()
    .enable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION)
    .build()

/**
 * Lenient reading accepts unquoted names, trailing commas, missing values and raw control
 * characters that strict JSON rejects.
 */
val objectMapper: ObjectMapper = ObjectMapper(factory)
    .configure(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS.mappedFeature(), true)
    .configure(JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER.mappedFeature(), true)
    .configure(JsonReadFeature.ALLOW_TRAILING_COMMA.mappedFeature(), true)
    .configure(JsonReadFeature.ALLOW_MISSING_VALUES.mappedFeature(), true)
    .configure(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES.mappedFeature(), true)

/**
 * Reads return null instead of throwing, and a missing leaf reads as null.
 */
val jsonPathSafeConfig: Configuration =
    Configuration.builder()
        .options(Option.SUPPRESS_EXCEPTIONS)
        .options(Option.DEFAULT_PATH_LEAF_TO_NULL)
        .jsonProvider(JacksonJsonProvider(objectMapper))
        .mappingProvider(JacksonMappingProvider(objectMapper))
        .build()

// Returns the first root-level value among the candidate keys that reads successfully and is non-null.
fun <T>DocumentContext.rootGetFirstOrNull(candidatekeys: List<String>): T? {
    // Keys are tried in list order; a key holding null falls through to the next.
    for (key in candidatekeys) {
        // The key is spliced into the path, so "a.b" reads a nested field.
        val value = runCatching { this.read<T>("$.$key") }.getOrNull()
        if (value != null) return value
    }
    return null
}

fun <T>DocumentContext.rootGetOrNull(key: String): T? {
    // Any failure reads as null, so a missing key and a failed read look the same.
    val value = runCatching { this.read<T>("$.$key") }
        .getOrNull()
    return value
}

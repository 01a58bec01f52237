/*
 * Shared lenient Jackson and JsonPath setup plus small helpers for reading root-level values from
 * Pinterest JSON. factory and objectMapper feed jsonPathSafeConfig, which other parsers pass to
 * JsonPath.parse. Every helper here turns read failures into null instead of propagating them.
 */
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
import io.norlero.pinboarddownloader.pinterest.configs.hardcodingProvider

/**
 * INCLUDE_SOURCE_IN_LOCATION makes Jackson parse-error locations carry the source content.
 */
val factory: JsonFactory = JsonFactory.builder()
    .enable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION)
    .build()

/**
 * Accepts non-strict JSON: raw control characters, backslash before any character, trailing
 * commas, missing values and unquoted field names.
 */
val objectMapper: ObjectMapper = ObjectMapper(factory)
    .configure(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS.mappedFeature(), true)
    .configure(JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER.mappedFeature(), true)
    .configure(JsonReadFeature.ALLOW_TRAILING_COMMA.mappedFeature(), true)
    .configure(JsonReadFeature.ALLOW_MISSING_VALUES.mappedFeature(), true)
    .configure(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES.mappedFeature(), true)

/**
 * Missing paths return null and read errors are suppressed instead of thrown.
 */
val jsonPathSafeConfig: Configuration =
    Configuration.builder()
        .options(Option.SUPPRESS_EXCEPTIONS)
        .options(Option.DEFAULT_PATH_LEAF_TO_NULL)
        .jsonProvider(JacksonJsonProvider(objectMapper))
        .mappingProvider(JacksonMappingProvider(objectMapper))
        .build()

// Returns the first root-level value among the candidate keys that reads successfully and is non-null.
fun <T>DocumentContext.rootGetFirstOrNull(candidateKeys: List<String>): T? {
    for (key in candidateKeys) {
        // The key is interpolated as-is, so "a.b" reads a nested value; failures and nulls both
        // move on to the next candidate.
        val value = runCatching { this.read<T>("$.$key") }.getOrNull()
        if (value != null) return value
    }
    return null
}

fun <T>DocumentContext.rootGetOrNull(key: String): T? {
    return runCatching { this.read<T>("$.$key") }.getOrNull()
}

object ParsingUtils {
    /**
     * Try to determine the quality of the image from the Pinterest image URL
     * For ex: "/236x/..." -> "236", "/736x/" -> "736", "/originals/" -> "originals"
     */
    fun getQualityOfPinterestImageUrl(url: String): String? {
        // Look for pattern like /236x/ or /736x/ or /originals/
        val regex = Regex("^(\\d+x|originals)$")
        // For "/236x/ab.jpg" the segments are "", "236x", "ab.jpg"; "236x" matches and yields
        // "236". The anchored regex rejects "236x.jpg", and the first matching segment wins.
        val quality = url.split("/").firstOrNull { regex.matches(it) }
        return if (quality == "originals") "originals" else quality?.removeSuffix("x")
    }

    fun getType(context: DocumentContext): String? {
        val typeKeys = hardcodingProvider.current.jsonKeys
        val type = runCatching {
            context.read<String>("$.${typeKeys.type}")
        }.getOrNull()
        // The type key is preferred and the typename key is a fallback; both results are
        // lowercased.
        if (type != null) return type.lowercase()
        return runCatching {
            context.read<String>("$.${typeKeys.typename}")
        }.getOrNull()?.lowercase()
    }

    fun rootGetAlphaNumeric(context: DocumentContext, key: String): String? {
        return runCatching {
            // A number such as 42 becomes "42"; booleans, objects, arrays and missing values give
            // null.
            when (val any = context.read<Any>("$.$key")) {
                is CharSequence -> any.toString()
                is Number -> any.toString()
                else -> null
            }
        }.getOrNull()
    }
}

package io.norlero.pinboarddownloader.pinterest.parsers

import com.jayway.jsonpath.DocumentContext
import io.norlero.pinboarddownloader.pinterest.configs.hardcodingProvider

object ParsingUtils {
    /**
     * Try to determine the quality of the image from the Pinterest image URL
     * For ex: "/236x/..." -> "236", "/736x/" -> "736", "/originals/" -> "originals"
     */
    fun getQualityOfPinterestImageUrl(url: String): String? {
        // Look for pattern like /236x/ or /736x/ or /originals/
        val regex = Regex("^(\\d+x|originals)$")
        // Takes the first path segment such as "736x" or "originals". For example,
        // "/736x/ab/cd.jpg" gives "736". With no such segment the result is null.
        val quality = url.split("/").firstOrNull { regex.matches(it) }
        return if (quality == "originals") "originals" else quality?.removeSuffix("x")
    }

    fun getType(context: DocumentContext): String? {
        val typeKeys = hardcodingProvider.current.jsonKeys
        // The type key is preferred and typename is the fallback. A missing or non-string value
        // gives null instead of throwing.
        val type = runCatching {
            context.read<String>("$.${typeKeys.type}")
        }.getOrNull()
        if (type != null) return type.lowercase()
        return runCatching {
            context.read<String>("$.${typeKeys.typename}")
        }.getOrNull()?.lowercase()
    }

    fun rootGetAlphaNumeric(context: DocumentContext, key: String): String? {
        return runCatching {
            // Only strings and numbers are returned, so 12345 becomes "12345". Objects, arrays,
            // booleans and missing keys give null.
            when (val any = context.read<Any>("$.$key")) {
                is CharSequence -> any.toString()
                is Number -> any.toString()
                else -> null
            }
        }.getOrNull()
    }
}

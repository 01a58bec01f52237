/*
 * Builds a de-duplicated list of Section objects from a response body in two passes. The first
 * pass reads the node at the caller's JsonPath, which may be a list or a single object. The second
 * pass scans the raw text for keys of 14 to 22 digits, uses JsonWalker to take each key's JSON
 * value, and parses it. Both passes go through parse_single and add to one set. Each pass swallows
 * its own exceptions, so the second still runs if the first fails.
 */
package io.norlero.pinboarddownloader.pinterest.parsers

import com.jayway.jsonpath.JsonPath
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.pinterest.configs.PinterestApiStrings
import io.norlero.pinboarddownloader.pinterest.configs.hardcodingProvider
import io.norlero.pinboarddownloader.utils.JsonWalker
import io.norlero.pinboarddownloader.utils.sout
import java.util.Locale

/**
 * Извлекает секции из ответа
 */
class SectionsParser {

    /**
     * Read once per parser instance and used only to check type tokens in parse_single.
     */
    private val strings: PinterestApiStrings = hardcodingProvider.current

    fun parse(responseBody: String, feedPath: String): List<Section> {
        if (responseBody.isBlank() || feedPath.isBlank()) {
            sout("SectionsParser.parse: blank input feedPath='$feedPath'")
            return emptyList()
        }
        // A set, because both passes can yield the same section. The distinctBy at the end also
        // drops same-id sections that differ in other fields.
        val out = mutableSetOf<Section>()

        try {
            // Turns each backslash-backslash-quote sequence into backslash-quote before parsing.
            // Only this first pass sees the rewritten text; the fallback scans the original
            // responseBody.
            val body = responseBody.replace("\\\\\"", "\\\"")
            val doc = JsonPath.parse(body, jsonPathSafeConfig)
            val root  = doc.read<Any?>(feedPath)

            if (root != null) {
                val items = when (root) {
                    is List<*> -> root.mapNotNull { (it as? Map<String, Any?>)?.let { obj -> parse_single(obj) } }

                    is Map<*, *> -> {
                        @Suppress("UNCHECKED_CAST")
                        val single = (root as? Map<String, Any?>)?.let { obj -> parse_single(obj) }
                        if (single != null) listOf(single) else null
                    }

                    else -> null
                }
                // A scalar root, or an object parse_single rejects, adds nothing.
                if (items != null) out.addAll(items)
            }
        } catch (_: Exception) {}

        // ── Фолбэк через JsonWalker ───────────────────────────────────────────
        try {
            // Matches a quoted run of 14 to 22 digits followed directly by a colon, so only object
            // keys count as candidate ids.
            val sectionIdRegex = Regex(""""(\d{14,22})":""")
            val ids = sectionIdRegex.findAll(responseBody).map { it.groupValues[1] }.toList()
            val walker = JsonWalker(responseBody)

            val sectionJsons = ids.mapNotNull { id ->
                val (_, obj) = walker.findValues(id).firstOrNull() ?: return@mapNotNull null
                obj
            }

            val sections = sectionJsons.mapNotNull { raw ->
                runCatching {
                    val doc = JsonPath.parse(raw, jsonPathSafeConfig)
                    val obj = doc.read<Map<String, Any?>>("$")
                    parse_single(obj)
                }.getOrNull()
            }
            out.addAll(sections)
        } catch (_: Exception) {}

        // Logged before de-duplication by id, so it can exceed the size of the returned list.
        sout("SectionsParser: found: ${out.size}")
        return out.distinctBy { it.id }
    }

    /**
     * The explicit return null lines exit parse_single itself, and any exception also yields null.
     */
    fun parse_single(dataObj: Map<String, Any?>): Section? = runCatching {
        val doc = JsonPath.parse(dataObj, jsonPathSafeConfig)
        // Only Int values are kept; they feed the pin-count fallback below.
        val intEntries = dataObj.entries.filter { it.value is Int }

        val id = runCatching { doc.read<String>("$.id") }.getOrNull()
            ?: return null

        val type = ParsingUtils.getType(doc) ?: return null
        if (type.lowercase(Locale.ROOT) !in strings.typeTokens.sectionTokens)
            return null

        val stringValues = doc.read<List<Any?>>("$.*").filterIsInstance<String>()
        val cover = listOf(
            "image_cover_url",
            "image_square_url",
            "image_medium_url",
            "image_cover_hd_url"
        ).asSequence()
            .map { runCatching { doc.read<Any?>("$.$it") }.getOrNull() }
            .firstOrNull { it != null } as? String
        // Tried in order: the listed top-level keys, then any top-level string ending in .jpg,
        // then deep searches of the three key names.
        val coverImage  = cover
            ?: stringValues.firstOrNull { it.endsWith(".jpg") }
            ?: runCatching { doc.read<List<String>>("$..image_cover_url") }.getOrNull()?.firstOrNull()
            ?: runCatching { doc.read<List<String>>("$..image_square_url") }.getOrNull()?.firstOrNull()
            ?: runCatching { doc.read<List<String>>("$..image_medium_url") }.getOrNull()?.firstOrNull()

        val slug  = runCatching { doc.read<Any?>("$.slug") }.getOrNull() as? String
        val title = runCatching { doc.read<Any?>("$.title") }.getOrNull() as? String

        // Example: {"pin_count": null, "section_pins": 5} gives 5. The null is skipped, and 5 is
        // the first Int under a key containing "pin".
        val pinCount = (listOf(
            "pin_count",
            "pins_count",
        ).asSequence()
            .map { runCatching { doc.read<Any?>("$.$it") }.getOrNull() }
            .firstOrNull { it != null } as? Int)
            ?: intEntries.firstOrNull { it.key.contains("pin") }?.value as? Int

        Section(
            id         = id,
            coverImage = coverImage,
            slug       = slug,
            title      = title,
            pinCount   = pinCount,
        )
    }.getOrNull()
}

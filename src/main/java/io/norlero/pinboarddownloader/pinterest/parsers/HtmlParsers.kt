/*
 * Pulls the server-rendered state out of a Pinterest page and turns it into model lists. The state
 * comes from Jsoup parsing of a full HTML string, or from JavaScript run in a live WebView when a
 * controller is given. parseHtml then needs both the __PWS_DATA__ and __PWS_INITIAL_PROPS__ JSON
 * texts. It walks them with JsonWalker and takes the first sizeable value for each collection key.
 * Each value goes to Tools.parseResponse with a traversal path from defaultFeedPathFor, and the
 * results are filtered by type and packed with the handler id and search info into
 * HtmlSSRFindings.
 */
package io.norlero.pinboarddownloader.pinterest.parsers

import com.jayway.jsonpath.JsonPath
import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.data_models.User
import io.norlero.pinboarddownloader.pinterest.PinterestFeedType
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import io.norlero.pinboarddownloader.utils.JsonWalker
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController
import org.jsoup.Jsoup

/**
 * Parsing for Pinterest HTML payloads (WebView DOM or raw HTML).
 *
 * Reads the __PWS_DATA__ / __PWS_INITIAL_PROPS__ scripts.
 */
object HtmlParsers {

    /** Default JSON path used to traverse SSR JSON collections. */
    private fun defaultFeedPathFor(json: String): String {
        val trimmed = json.trimStart()
        // SSR collections come either as an object keyed by id, such as {"123":{...}}, which gives
        // "$.*" to iterate its values, or as an array, which gives "$.[*]"; leading whitespace is
        // ignored so the first real character decides.
        return if (trimmed.startsWith("{")) "\$.*" else "\$.[*]"
    }

    private fun trunc(s: String?, n: Int = 160): String = when {
        s == null -> "null"
        s.length <= n -> s
        else -> s.take(n) + "...(${s.length})"
    }
    /**
     * Extract SSR bits from a full HTML string, or from the live page when a controller is given.
     */
    suspend fun parseHtml(html: String?, controller: WebViewEngineController?): HtmlSSRFindings? {
        // A non-null controller wins, and html is then ignored entirely.
        val (pws, props) = if (controller == null) {
            if (html == null) return null
            val doc = Jsoup.parse(html)
            // The Kotlin literals collapse every backslash-backslash-quote sequence in the script
            // text into a single backslash-quote.
            val pws = doc.selectFirst("#__PWS_DATA__")?.html()?.replace("\\\\\"", "\\\"")
            val props = doc.selectFirst("#__PWS_INITIAL_PROPS__")?.html()?.replace("\\\\\"", "\\\"")
            pws to props
        } else {
            // The script yields null when the element is absent or its text is not valid JSON, so
            // a broken script reaches the blank check below instead of throwing.
            val pwsRaw = controller.automation.executeJs("(function(){\n                  var el = document.getElementById('__PWS_DATA__');\n                  if (!el) return null;\n                  try { return JSON.parse(el.textContent); } catch(e) { return null; }\n                })();")
            val propsRaw = controller.automation.executeJs("(function(){\n                  var el = document.getElementById('__PWS_INITIAL_PROPS__');\n                  if (!el) return null;\n                  try { return JSON.parse(el.textContent); } catch(e) { return null; }\n                })();")

            // Discards the literal "null" and any result of two characters or fewer, so values
            // like "{}" or "[]" count as missing.
            val pwsJson = pwsRaw?.trim()?.takeIf { it != "null" && it.length > 2 }
            val propsJson = propsRaw?.trim()?.takeIf { it != "null" && it.length > 2 }
            pwsJson to propsJson
        }

        sout("HtmlParsers.parseHtml: pwsLen=${pws?.length ?: 0} propsLen=${props?.length ?: 0}")

        // Both texts are required: if either is missing the whole result is null, even when the
        // other holds data.
        if (pws.isNullOrBlank() || props.isNullOrBlank()) {
            sout("HtmlParsers.parseHtml: no pws or props")
            return null
        }

        val pwsWalker = JsonWalker(pws)
        val propsWalker = JsonWalker(props)

        // Only the first occurrence whose value is longer than two characters is used, skipping
        // empty hits of the same key.
        val handlerId = pwsWalker.findValues("initialHandlerId")
            .firstOrNull { it.second.length > 2 }
            ?.second

        sout("HtmlParsers.parseHtml: handlerId='${handlerId ?: "null"}'")

        // The key can occur several times in the props tree; the first value over 50 characters is
        // taken so tiny or empty occurrences are skipped (30 for currentSearch).
        val boardsJson = propsWalker.findValues("boards").firstOrNull { it.second.length > 50 }?.second
        val pinsJson = propsWalker.findValues("pins").firstOrNull { it.second.length > 50 }?.second
        val boardSectionsJson = propsWalker.findValues("boardsections").firstOrNull { it.second.length > 50 }?.second
        val usersJson = propsWalker.findValues("users").firstOrNull { it.second.length > 50 }?.second
        val currentSearchJson = propsWalker.findValues("currentSearch").firstOrNull { it.second.length > 30 }?.second

        // filterIsInstance drops anything the generic parser produced that is not a Board; a
        // missing key yields an empty list, not null.
        val boards = boardsJson?.let {
            val values = Tools.parseResponse(it, defaultFeedPathFor(it), PinterestFeedType.BOARD)
            values.filterIsInstance<Board>()
        } ?: emptyList()

        val pins = pinsJson?.let {
            val values = Tools.parseResponse(it, defaultFeedPathFor(it), PinterestFeedType.PIN)
            values.filterIsInstance<Pin>()
        } ?: emptyList()

        val sections = boardSectionsJson?.let {
            val values = Tools.parseResponse(it, defaultFeedPathFor(it), PinterestFeedType.SECTION)
            values.filterIsInstance<Section>()
        } ?: emptyList()

        val users = usersJson?.let {
            val values = Tools.parseResponse(it, defaultFeedPathFor(it), PinterestFeedType.USER)
            values.filterIsInstance<User>()
        } ?: emptyList()

        // With jsonPathSafeConfig a missing query or scope reads as null instead of throwing, and
        // a missing currentSearch gives a null pair.
        val (query, scope) = currentSearchJson?.let { json ->
            val ctx = JsonPath.parse(json, jsonPathSafeConfig)
            ctx.read<String?>("query") to ctx.read<String?>("scope")
        } ?: (null to null)

        sout(
            "HtmlParsers.parseHtml: SSR parsed counts boards=${boards.size} pins=${pins.size} sections=${sections.size} users=${users.size}"
        )
        return HtmlSSRFindings(
            initialHandlerId = handlerId,
            boards = boards,
            pins = pins,
            sections = sections,
            users = users,
            search_query = query,
            search_scope = scope,
        )
    }
}

package io.norlero.pinboarddownloader.pinterest.utils

import android.content.Context

import io.norlero.pinboarddownloader.data_models.CoreEntity
import io.norlero.pinboarddownloader.data_models.FUNCTIONAL_TYPE
import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.data_models.PAGE_TYPE
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.data_models.PinMediaSlot
import io.norlero.pinboarddownloader.m3u8_utils.downloadM3U8PinterestToCache
import io.norlero.pinboarddownloader.pinterest.PinterestFeedInfo
import io.norlero.pinboarddownloader.pinterest.PinterestFeedType
import io.norlero.pinboarddownloader.pinterest.other.AppError
import io.norlero.pinboarddownloader.pinterest.other.HomeValidationReason
import io.norlero.pinboarddownloader.pinterest.parsers.BoardsParser
import io.norlero.pinboarddownloader.pinterest.parsers.HtmlParsers
import io.norlero.pinboarddownloader.pinterest.parsers.PaginationKeyFinder
import io.norlero.pinboarddownloader.pinterest.parsers.PinsParser
import io.norlero.pinboarddownloader.pinterest.parsers.PinterestFeedFinder
import io.norlero.pinboarddownloader.pinterest.parsers.SectionsParser
import io.norlero.pinboarddownloader.pinterest.parsers.UsersParser
import io.norlero.pinboarddownloader.utils.globalOkHttpClient
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController
import io.norlero.webviewengine.model.JournalEntry

import java.security.MessageDigest

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

object Tools {
    //region private fields
    private val pinsParser = PinsParser()
    private val boardsParser = BoardsParser()
    private val usersParser = UsersParser()
    private val sectionsParser = SectionsParser()
    private val paginationKeyFinder = PaginationKeyFinder()
    private val feedFinder = PinterestFeedFinder()

    // Matches `"cursor": "..."`
    private val _cursorRe = Regex(
        """"cursor"\s*:\s*"([^"]+)"""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )

    // Matches `"endCursor": "..."`
    private val _endCursorRe = Regex(
        """"endCursor"\s*:\s*"([^"]+)"""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )

    // Matches `"bookmarks": ["<TOKEN>", ...]`
    private val _bookmarksRe = Regex(
        """"bookmarks"\s*:\s*\[\s*"([^"]+)"""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )
    //endregion

    //region private methods
    private fun seg(list: List<String>, i: Int): String? = list.getOrNull(i)

    /**
     * Finds the first pagination token in the text using the cursor / endCursor / bookmarks patterns.
     */
    private fun extractFromText(s: String): String? {
        // cursor
        val c = _cursorRe.find(s)?.groupValues?.getOrNull(1)
        if (c != null) return c
        // endCursor
        val e = _endCursorRe.find(s)?.groupValues?.getOrNull(1)
        if (e != null) return e
        // bookmarks[0]
        return _bookmarksRe.find(s)?.groupValues?.getOrNull(1)
    }

    private fun hasBookmarks(s: String?): Boolean =
        !s.isNullOrBlank() && (s.contains("\"bookmarks\"", true) || s.contains("", true))

    private fun hasCount(s: String?): Boolean =
        !s.isNullOrBlank() && s.contains("\"count\"")

    private fun hasPageSize(s: String?): Boolean =
        !s.isNullOrBlank() && (s.contains("\"page_size\"", true) || s.contains("", true))

    private fun pageTypeFromHandlerId(id: String): PAGE_TYPE {
        val h = id.lowercase()

        return when {
            // BOARD
            h == "www/[username]/[slug].js" -> PAGE_TYPE.BOARD

            // PIN
            h == "" -> PAGE_TYPE.PIN

            // SECTION
            h == "www/[username]/[slug]/[section_slug].js" -> PAGE_TYPE.SECTION

            // USER (generic)
            h == "www/[username].js" -> PAGE_TYPE.USER

            // USER tabs (Created / Saved)
            h == "www/[username]_created.js" -> PAGE_TYPE.USER
            h == "www/[username]_saved.js" -> PAGE_TYPE.USER

            // Search (pins)
            h == "www/search/[scope].js" -> PAGE_TYPE.SEARCH_PINS

            // Visual search
            h == "www/pin/[id]/visual-search.js" -> PAGE_TYPE.SEARCH_VISUAL

            // Generic pin patterns
            h.startsWith("") && h.endsWith("") -> PAGE_TYPE.PIN

            // Generic visual search patterns
            h.startsWith("www/search/visual") -> PAGE_TYPE.SEARCH_VISUAL

            // Generic user tab patterns
            h.matches(Regex("""^www/[^/]+/(_created|_saved)\.js$""")) -> PAGE_TYPE.USER
            h.matches(Regex("""""")) -> PAGE_TYPE.USER

            // Generic section/board patterns
            h.matches(Regex("""""")) -> PAGE_TYPE.SECTION
            h.matches(Regex("""""")) -> PAGE_TYPE.BOARD

            else -> PAGE_TYPE.UNKNOWN
        }
    }


    //endregion

    //region public methods
    fun absolutizePinterestUrl(raw: String, baseHost: String? = null): String {
        val u = raw.trim()
        if (u.isBlank()) return u
        if (u.startsWith("https://", ignoreCase = true)) return u
        if (u.startsWith("http://", ignoreCase = true)) {
            return "https://" + u.substring("http://".length)
        }
        if (u.startsWith("//")) {
            return "https:$u"
        }

        val host = baseHost?.trim()?.takeIf { it.isNotBlank() } ?: "www.pinterest.com"
        return if (u.startsWith("/")) {
            "https://$host$u"
        } else {
            // Fallback: no scheme and no leading slash
            "https://$u"
        }
    }

    fun convert_url_if_needed(url: String): String {
        val httpUrl = url.toHttpUrlOrNull() ?: return url
        val parts = httpUrl.pathSegments  // ["username", "..."]

        val u0 = seg(parts, 0)
        val u1 = seg(parts, 1)
        val u2 = seg(parts, 2)
        val u3 = seg(parts, 3)

        val (normalized, slashAtEnd) = when {
            // Pin: собираем минимально необходимое (URL может быть длиннее)
            u0 == "pin" && u2 == "visual-search" && !u1.isNullOrBlank() ->
                listOf(u0!!, u1!!) to false

            // xxx/_created или xxx/_saved [/...]
            u1?.startsWith("_") == true && !u0.isNullOrBlank() ->
                listOf(u0!!) to true

            // xxx/yyy/_created или xxx/yyy/_saved [/...]
            u2?.startsWith("_") == true && !u0.isNullOrBlank() && !u1.isNullOrBlank() ->
                listOf(u0!!, u1!!) to true

            // xxx/yyy/zzz/_created или xxx/yyy/zzz/_saved [/...]
            u3?.startsWith("_") == true && !u0.isNullOrBlank() && !u1.isNullOrBlank() && !u2.isNullOrBlank() ->
                listOf(u0!!, u1!!, u2!!) to true

            else ->
                return url   // ничего не меняем — даже scheme/host/lastslash остаются как в исходном
        }

        var builder = httpUrl.newBuilder()
            .encodedPath("/")
        for (seg in normalized) builder = builder.addPathSegment(seg)
        if (slashAtEnd) builder = builder.addPathSegment("")
        return builder.build().toString()
    }

    fun decidePageType(finalUrl: String, handlerId: String?): PageTypeDecision {
        val u = finalUrl.toHttpUrlOrNull()
        val path = u?.encodedPath ?: ""
        val segs = u?.pathSegments?.filter { it.isNotBlank() } ?: emptyList()
        val lowerPath = path.lowercase()

        // URL-based detection first
        val fromUrl = when {
            segs.firstOrNull().equals("pin", ignoreCase = true) -> PAGE_TYPE.PIN

            // Проверяем специфичные паттерны
            lowerPath.startsWith("/search/pins") -> PAGE_TYPE.SEARCH_PINS
            lowerPath.startsWith("/search/boards") -> PAGE_TYPE.SEARCH_BOARDS

            // Только после специфичных проверок общие паттерны сегментов
            segs.size >= 3 -> PAGE_TYPE.SECTION  // ({user}/{board}/{section})
            segs.size == 2 -> PAGE_TYPE.BOARD       // ({user}/{board})
            segs.size == 1 -> PAGE_TYPE.USER       // ({user})

            else -> PAGE_TYPE.UNKNOWN
        }

        // Handler-based fallback/confirmation
        val fromHandler = handlerId?.let { pageTypeFromHandlerId(it) }

        sout("Tools.decidePageType: handler=${fromHandler} url=${fromUrl}")

        // Decision logic: the URL wins unless it is unknown
        val decided = when {
            // If URL is unknown and handler gives a type, trust handler
            fromUrl == PAGE_TYPE.UNKNOWN && fromHandler != null -> fromHandler
            // If handler confirms URL detection, use either
            fromHandler != null && fromHandler == fromUrl -> fromHandler
            // URL is primary when they disagree or handler is null
            else -> fromUrl
        }

        sout("Tools.decidePageType: decided=${decided}")

        return PageTypeDecision(fromUrl = fromUrl, fromHandler = fromHandler, decided = decided)
    }

    data class PageTypeDecision(
        val fromUrl: PAGE_TYPE,
        val fromHandler: PAGE_TYPE?,
        val decided: PAGE_TYPE
    )


    fun detectRedirectReason(finalUrl: String): String? {
        val u = finalUrl.toHttpUrlOrNull()
        val path = u?.encodedPath ?: ""
        val host = u?.host ?: ""

        val isHomepage = host.contains("pinterest", ignoreCase = true) && (path == "/" || path == "")
        val isIdeas = (path == "/ideas" || path == "/ideas/")
        val isLogin = (path == "/login" || path == "/login/")
        val isInvited = (path == "/invited" || path == "/invited/")

        return when {
            isHomepage -> "Homepage"
            isIdeas -> "Ideas"
            isLogin -> "Login"
            isInvited -> "Invited"
            else -> null
        }
    }

    suspend fun downloadM3U8Pinterest(
        context: Context,
        m3u8Url: String,
        client: OkHttpClient,
        maxHeight: Int = 1080,
        extraHeaders: Map<String, String> = emptyMap()
    ): ByteArray? {
        val file = downloadM3U8PinterestToCache(
            context = context,
            m3u8Url = m3u8Url,
            client = client,
            maxHeight = maxHeight,
            extraHeaders = extraHeaders
        ) ?: return null
        return file.readBytes()
    }

    /**
     * Extracts CSRF token value from a raw `Cookie` header string (case-insensitive key match).
     */
    fun extractCsrfFromCookies(cookies: String?): String? {
        val cookieHeader = cookies ?: return null
        if (cookieHeader.isBlank()) return null

        for (part in cookieHeader.split(*charArrayOf())) {
            val tokens = part.trim().split(*charArrayOf(), limit = 2)
            if (tokens.size == 2 && tokens[0].equals("csrftoken", ignoreCase = true)) {
                return tokens[1]
            }
        }
        sout("Tools.extractCsrfFromCookies: csrftoken not found")
        return null
    }

    /**
     * Extracts a pagination token (`cursor` / `endCursor` / `bookmarks[0]`) from request URL or body.
     *
     * Checks in order:
     * 1) request `body` (often contains JSON/JS payload)
     * 2) decoded `data=` param from the URL (often percent-encoded JSON)
     * 3) raw URL string fallback
     *
     * Returns `null` if no token is found, or if the first found token is blank.
     */
    fun extractPagTokenFromRequest(url: String, body: String?): String? {
        // 1) body (JSON/JS)
        if (body != null) {
            extractFromText(body)?.let { return if (it.isNotBlank()) it else null }
        }

        val u = url.toHttpUrlOrNull()

        // 2) decoded ?data=
        u?.queryParameter("data")?.let { decoded ->
            if (decoded.isNotBlank()) {
                extractFromText(decoded)?.let { return if (it.isNotBlank()) it else null }
            }
        }

        // 3) raw URL
        extractFromText(url)?.let { if (it.isNotBlank()) return it }

        return null
    }

    /**
     * API wrapper for BoardResource info. Returns raw JSON string.
     * @param username Pinterest username
     * @param boardSlug Board slug
     * @param cookieHeader Optional full `Cookie` header
     * @param client OkHttpClient (defaults to globalOkHttpClient)
     */
    suspend fun fetchBoardInfoJson(
        username: String,
        boardSlug: String,
        cookieHeader: String? = null,
        client: OkHttpClient = globalOkHttpClient
    ): String? = InfoRequests.fetchBoardInfoJson(client, username, boardSlug, cookieHeader)

    /**
     * API wrapper for BoardResource info. Returns InfoRequests.Result.
     * @param username Pinterest username
     * @param boardSlug Board slug
     * @param cookieHeader Optional full `Cookie` header
     * @param client OkHttpClient (defaults to globalOkHttpClient)
     */
    suspend fun fetchBoardInfoResult(
        username: String,
        boardSlug: String,
        cookieHeader: String? = null,
        client: OkHttpClient = globalOkHttpClient
    ): InfoRequests.Result = InfoRequests.fetchBoardInfo(client, username, boardSlug, cookieHeader)

    /**
     * API wrapper for PinResource info. Returns raw JSON string.
     */
    suspend fun fetchPinInfoJson(
        pinId: String,
        cookieHeader: String? = null,
        client: OkHttpClient = globalOkHttpClient
    ): String? = InfoRequests.fetchPinInfoJson(client, pinId, cookieHeader)

    /**
     * API wrapper for PinResource info. Returns InfoRequests.Result.
     */
    suspend fun fetchPinInfoResult(
        pinId: String,
        cookieHeader: String? = null,
        client: OkHttpClient = globalOkHttpClient
    ): InfoRequests.Result = InfoRequests.fetchPinInfo(client, pinId, cookieHeader)

    /**
     * API wrapper for BoardSectionResource info. Returns raw JSON string.
     */
    suspend fun fetchSectionInfoJson(
        username: String,
        boardSlug: String,
        sectionSlug: String,
        cookieHeader: String? = null,
        client: OkHttpClient = globalOkHttpClient
    ): String? = InfoRequests.fetchSectionInfoJson(client, username, boardSlug, sectionSlug, cookieHeader)

    /**
     * API wrapper for BoardSectionResource info. Returns InfoRequests.Result.
     */
    suspend fun fetchSectionInfoResult(
        username: String,
        boardSlug: String,
        sectionSlug: String,
        cookieHeader: String? = null,
        client: OkHttpClient = globalOkHttpClient
    ): InfoRequests.Result = InfoRequests.fetchSectionInfo(client, username, boardSlug, sectionSlug, cookieHeader)

    /**
     * API wrapper for ShuffleResource "get items". Returns raw JSON string.
     */
    suspend fun fetchShuffleItemsJson(
        shuffleId: String,
        pinId: String,
        cookieHeader: String? = null,
        client: OkHttpClient = globalOkHttpClient
    ): String? = InfoRequests.fetchShuffleItemsJson(client, shuffleId, pinId, cookieHeader)

    /**
     * API wrapper for ShuffleResource "get items". Returns InfoRequests.Result.
     */
    suspend fun fetchShuffleItemsResult(
        shuffleId: String,
        pinId: String,
        cookieHeader: String? = null,
        client: OkHttpClient = globalOkHttpClient
    ): InfoRequests.Result = InfoRequests.fetchShuffleItems(client, shuffleId, pinId, cookieHeader)

    /**
     * API wrapper for UserResource info. Returns raw JSON string.
     */
    suspend fun fetchUserInfoJson(
        username: String,
        cookieHeader: String? = null,
        client: OkHttpClient = globalOkHttpClient
    ): String? = InfoRequests.fetchUserInfoJson(client, username, cookieHeader)

    /**
     * API wrapper for UserResource info. Returns InfoRequests.Result.
     */
    suspend fun fetchUserInfoResult(
        username: String,
        cookieHeader: String? = null,
        client: OkHttpClient = globalOkHttpClient
    ): InfoRequests.Result = InfoRequests.fetchUserInfo(client, username, cookieHeader)

    /**
     * Searches JSON for a pagination token via PaginationKeyFinder.
     *
     * Returns a pair where:
     * - [Pair.first] is the JSON path part of the discovered token,
     * - [Pair.second] is the token value.
     *
     * Returns `null` if no token is found.
     */
    fun findPaginationTokenPathAndValue(json: String): Pair<String, String>? {
        val res = paginationKeyFinder.findPaginationTokenPathAndValue(json)
        if (res == null) {
            sout("pag. token = null")
        } else {
            if (res.second.length < 10) {
                sout("pag. token = ${res.second}")
            } else {
                sout("pag. token = ${res.second.hashCode().toString().take(5)}...")
            }
        }
        return res
    }


    fun gatherSeeds(functionalType: FUNCTIONAL_TYPE, findings: HtmlSSRFindings?): List<CoreEntity> {
        if (findings == null) {
            sout("SeedProvider.gatherSeeds: no findings")
            return emptyList()
        }

        val result: List<CoreEntity> = when (functionalType) {
            FUNCTIONAL_TYPE.BOARD_OWN_PINS -> findings.pins
            FUNCTIONAL_TYPE.SECTION_OWN_PINS -> findings.pins

            // Типы, где приходят пины
            FUNCTIONAL_TYPE.PIN_RELATED_PINS,
            FUNCTIONAL_TYPE.PIN_VISUAL_PINS,
            FUNCTIONAL_TYPE.SEARCH_PINS,
            FUNCTIONAL_TYPE.USER_CREATED_PINS ->
                findings.pins

            // Типы, где приходят доски
            FUNCTIONAL_TYPE.USER_BOARDS,
            FUNCTIONAL_TYPE.SEARCH_BOARDS ->
                findings.boards

            // Типы, где приходят секции
            FUNCTIONAL_TYPE.BOARD_SECTIONS ->
                findings.sections

            // Other types have no seeds
            else -> emptyList()
        }

        sout("SeedProvider.gatherSeeds: $functionalType returning ${result.size} items")
        return result
    }

    /**
     * Identifies the specific feed type and its path from the response.
     * Delegates to PinterestFeedFinder.
     */
    fun getFeedInfo(response: String): PinterestFeedInfo? {
        return feedFinder.findFeed(response)
    }

    /**
     * Combines the initial ID with the detected feed type to create a final ID.
     */
    fun getFinalIdentifierId(url: String, response: String): String? {
        val initialIdentifierId = getInitialIdentifierId(url)
        if (initialIdentifierId == null) {
            return null
        }
        val feedInfo = getFeedInfo(response) ?: return null
        return "$initialIdentifierId|${feedInfo.feedType}"
    }

    /**
     * Extracts an identifier from Pinterest resource / GraphQL URLs.
     * The return value might be refined later using getFinalIdentifierId() based on the response content.
     */
    fun getInitialIdentifierId(url: String): String? {
        return when {
            "/resource/" in url -> {
                val id = url.substringAfter("/resource/").substringBefore("/get/")
                id.takeIf { it.isNotBlank() }
            }
            "/graphql/" in url -> {
                "GraphQL"
            }
            else -> {
                null
            }
        }
    }

    /**
     * Determines if a journal entry is worth replaying to get more data.
     * - Non-GET/HEAD requests whose body was dropped are rejected.
     * - Resource requests need 'page_size' or 'bookmarks' hints in the URL or body.
     * - GraphQL requests need a 'count' in the body.
     */
    fun isWorthReplayingForFeed(entry: JournalEntry): Boolean {
        val method = entry.method.trim().uppercase()
        val url = entry.url
        val body = entry.body

        // Drop non-GET/HEAD requests whose body was dropped
        if (method !in setOf("GET", "HEAD") && entry.bodyDropped) return false

        val id = getInitialIdentifierId(url)

        return when {
            id.isNullOrBlank() -> false

            // http://pinterest.com/resource/{API_TYPE}/get/
            id != "GraphQL" -> {
                // Require pagination hints
                hasPageSize(url) || hasPageSize(body) || hasBookmarks(url) || hasBookmarks(body)
            }

            // https://www.pinterest.com/graphql/
            id == "GraphQL" -> {
                // Require count to avoid useless calls
                hasCount(body)
            }

            else -> false
        }
    }




    /**
     * Parses HTML content or controller to extract structured findings.
     */
    suspend fun parseHtmlFindings(html: String? = null, controller: WebViewEngineController?): HtmlSSRFindings? {
        if (html == null && controller == null) return null
        return HtmlParsers.parseHtml(html, controller)
    }

    /**
     * Dispatches parsing to the specific feed parser.
     */
    fun parseResponse(response: String, feedPath: String, feedType: PinterestFeedType): List<CoreEntity> {
        return when (feedType) {
            PinterestFeedType.PIN -> pinsParser.parse(response, feedPath)
            PinterestFeedType.BOARD -> boardsParser.parse(response, feedPath)
            PinterestFeedType.SECTION -> sectionsParser.parse(response, feedPath)
            PinterestFeedType.USER -> usersParser.parse(response, feedPath)
        }
    }

    /**
     * Resolves `pin.it` short links.
     *
     * Returns the original [url] when:
     * - [url] is not a valid URL, or
     * - its host is not `pin.it`.
     *
     * Returns the resolved final URL otherwise.
     */
    suspend fun resolvePinItIfNeeded(url: String, client: OkHttpClient, userAgent: String): String {
        val u = url.toHttpUrlOrNull() ?: return url
        val host = u.host.lowercase()
        val needResolve = (host == "pin.it") || host.endsWith(".pin.it")
        return if (needResolve) {
            resolvePinItFinalUrl(url, client, userAgent)
        } else {
            url
        }
    }

    /**
     * Resolves shuffle "carousel pieces" for a pin via ShuffleResource items.
     *
     * If the pin carries [shuffleId], the PinResource lookup is skipped.
     * Otherwise it fetches PinResource info once to find the shuffle id.
     */
    suspend fun resolveShufflePiecesForPin(
        pin: Pin,
        cookieHeader: String? = null,
        client: OkHttpClient = globalOkHttpClient
    ): List<PinMediaSlot> {
        if (!pin.isShuffle) return emptyList()

        //region retrieve shuffleId
        val shuffleId = pin.shuffleId ?: run {
            val pinInfoJson = runCatching { fetchPinInfoJson(pin.id, cookieHeader, client) }.getOrNull()
                ?: return emptyList()

            runCatching {
                val feedInfo = getFeedInfo(pinInfoJson) ?: return@runCatching null
                parseResponse(pinInfoJson, feedInfo.feedPath, feedInfo.feedType)
                    .filterIsInstance<Pin>()
                    .firstOrNull { it.shuffleId != null }
                    ?.shuffleId
            }.getOrNull()
                ?: return emptyList()
        }
        //endregion

        //region retrieve pieces
        val itemsJson = runCatching { fetchShuffleItemsJson(shuffleId, pin.id, cookieHeader, client) }.getOrNull()
            ?: return emptyList()

        val pieces = pinsParser.parseShuffleItems(itemsJson)
        sout("Tools.resolveShufflePiecesForPin: pin=${pin.id} shuffleId=$shuffleId -> ${pieces.size} pieces")
        //endregion

        return pieces
    }

    /**
     * Returns a hex string of the first [bytesCount] bytes of SHA-256(text).
     *
     * Used to build short stable keys for caching (e.g., scoping entries by pag. token).
     */
    fun sha256HexShort(text: String, bytesCount: Int = 6): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(text.toByteArray(Charsets.UTF_8))

        val n = bytesCount.coerceIn(1, digest.size)

        val sb = StringBuilder(n * 2)
        for (i in 0 until n) {
            val b = digest[i].toInt()

            sb.append(((b shr 4) and 0xF).toString(16))
            sb.append((b and 0xF).toString(16))
        }
        return sb.toString()
    }

    /**
     * Convenience helper for callers that have a whole [JournalEntry].
     * Extracts `url` + `body` and delegates to [tokenKeyFromCapturedRequest].
     */
    fun tokenKeyForJournalEntry(entry: JournalEntry, bytesCount: Int = 8): String? {
        return tokenKeyFromCapturedRequest(entry.url, entry.body, bytesCount)
    }

    /**
     * Builds a stable cache key for a captured Pinterest resource request, scoped by a pagination token.
     *
     * Output: the initial identifier id followed by the hex of the first [bytesCount] bytes of SHA-256(token).
     *
     * Token extraction rules:
     * - first tries the request `body` (often contains JSON/JS payload with cursor/bookmarks),
     * - then tries decoded `data=` query parameter,
     * - then falls back to searching the raw URL string.
     *
     * Returns `null` if:
     * - Pinterest resource type can’t be identified, or
     * - a pagination token cannot be extracted.
     */
    fun tokenKeyFromCapturedRequest(url: String, body: String?, bytesCount: Int = 8): String? {
        val initialIdentifierId = getInitialIdentifierId(url) ?: return null
        val token = extractPagTokenFromRequest(url, body)?.takeIf { it.isNotBlank() } ?: return null

        return initialIdentifierId + "" + sha256HexShort(token, bytesCount)
    }

    fun url2PageType(finalUrl: String, handlerId: String?): PAGE_TYPE {
        return decidePageType(finalUrl, handlerId).decided
    }

    /**
     * Normalizes + validates page URL input.
     * Returns (true, null) for a usable Pinterest link, otherwise (false, validation error).
     */
    fun validateUrl(rawInput: String): Pair<Boolean, AppError.Home.Validation?> {
        val trimmed = rawInput.trim()
        if (trimmed.isEmpty()) {
            return invalid(HomeValidationReason.URL_BLANK)
        }
        if (trimmed.contains('\n') || trimmed.contains('\r')) {
            return invalid(HomeValidationReason.URL_MULTILINE)
        }


        val withScheme = if (trimmed.startsWith("https://", ignoreCase = true)) {
            trimmed
        } else if (trimmed.startsWith("http://", ignoreCase = true)) {
            // upgrade http -> https (safer)
            "https://" + trimmed.substring("http://".length)
        } else {
            "https://$trimmed"
        }

        // Validate via HttpUrl
        val url = withScheme.toHttpUrlOrNull() ?: return invalid(HomeValidationReason.MALFORMED_URL)

        // Host must be pinterest/pin.it
        val host = url.host.lowercase()
        val isPinterest = host.contains("pinterest.")
        val isPinIt = host.contains("pin.it")

        if (!isPinterest && !isPinIt) {
            return invalid(HomeValidationReason.NOT_PINTEREST_LINK)
        }

        // require not empty
        val segments = url.pathSegments.filter { it.isNotBlank() }
        if (segments.isEmpty()) {
            // Host-only pinterest link is not helpful
            return if (isPinIt) invalid(HomeValidationReason.PIN_IT_MISSING_CODE)
            else invalid(HomeValidationReason.FULL_LINK_REQUIRED)
        }

        val p = url.encodedPath.lowercase()

        if (p == "/ideas" || p == "/ideas/") {
            return invalid(HomeValidationReason.IDEAS_NOT_SUPPORTED)
        }
        if (p == "/login" || p == "/login/") {
            return invalid(HomeValidationReason.LOGIN_NOT_SUPPORTED)
        }

        return true to null
    }

    private fun invalid(reason: HomeValidationReason): Pair<Boolean, AppError.Home.Validation?> {
        return false to AppError.Home.Validation(reason)
    }


    //endregion
}

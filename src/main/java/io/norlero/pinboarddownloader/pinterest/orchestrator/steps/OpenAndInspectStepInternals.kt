/*
 * Classifies a URL as a pin, board, user, section or search page and derives an info entity, a
 * title and a base path for that page. probeInfoEntity classifies the URL with
 * pageTypeFromUrlOnly. For board, pin, user and section pages it fetches info JSON through
 * replayHttp's client, sending the web view's cookies, and parses the first entity; search pages
 * are built from the q parameter with no request. buildInfoEntity prefers the probed entity and
 * falls back to the HTML findings from parseHtmlFindingsOnce; buildTitle and
 * buildBasePathSuggestion then read that entity together with the URL. Fetch and parse errors
 * become null or NotReady instead of thrown exceptions.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.CoreEntity
import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.data_models.PAGE_TYPE
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.data_models.SearchEntity
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.data_models.User
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.NavigationSettler.ProbeResult
import io.norlero.pinboarddownloader.pinterest.utils.PathDecider
import io.norlero.pinboarddownloader.pinterest.utils.ReplayHttp
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The controller supplies cookies and page HTML, and replayHttp supplies the HTTP client for the
 * info fetches.
 */
internal class OpenAndInspectStepInternals(
    private val controller: WebViewEngineController,
    private val gate: ExecutionGate,
    private val replayHttp: ReplayHttp,
) {
    /**
     * Returns null for null or blank JSON, or when no feed info is found; otherwise it returns the
     * first parsed entity of any type, so callers cast the result themselves.
     */
    private suspend fun parseFirstEntity(json: String?): CoreEntity? {
        if (json.isNullOrBlank()) return null
        val feedInfo = Tools.getFeedInfo(json) ?: return null
        return Tools.parseResponse(json, feedInfo.feedPath, feedInfo.feedType).firstOrNull()
    }

    fun buildBasePathSuggestion(
        pageType: PAGE_TYPE,
        finalUrl: String,
        infoEntity: CoreEntity?,
        findings: HtmlSSRFindings,
    ): String {
        return when (pageType) {
            PAGE_TYPE.PIN -> {
                val segments = finalUrl.toHttpUrlOrNull()
                    ?.pathSegments
                    .orEmpty()
                    .filter { it.isNotBlank() }
                // An unparseable URL or a missing second segment gives "unknown"; unlike
                // probeInfoEntity, this does not check that the first segment is "pin".
                val pinId = segments.getOrNull(1) ?: "unknown"
                PathDecider.basePathForPin(pinId)
            }

            // The safe cast turns a missing or wrongly typed entity into null, which is passed on
            // together with the literal name.
            PAGE_TYPE.USER -> PathDecider.basePathForUser(infoEntity as? User, "user")

            PAGE_TYPE.SECTION -> PathDecider.basePathForSection(infoEntity as? Section, "section")

            PAGE_TYPE.SEARCH_PINS, PAGE_TYPE.SEARCH_BOARDS -> {
                val typeName = if (pageType == PAGE_TYPE.SEARCH_BOARDS) "boards" else "pins"
                val queryFromFindings = findings.search_query
                // The search query from the HTML findings wins over the URL's q parameter, and
                // having neither gives an empty string.
                val query = queryFromFindings
                    ?: finalUrl.toHttpUrlOrNull()?.queryParameter("q").orEmpty()
                PathDecider.basePathForSearch(typeName, query)
            }

            else -> ""
        }
    }

    fun buildInfoEntity(
        pageType: PAGE_TYPE,
        finalUrl: String,
        findings: HtmlSSRFindings,
        probeEntity: CoreEntity?,
    ): CoreEntity? {
        return when (pageType) {
            // `as?` binds tighter than `?:`, so the probed entity is used only when it is a Board;
            // otherwise the first board in the findings is used, or null if there is none.
            PAGE_TYPE.BOARD -> probeEntity as? Board ?: findings.boards.firstOrNull()
            // The fallback applies only when the findings hold exactly one pin; zero pins or
            // several pins give null.
            PAGE_TYPE.PIN -> probeEntity as? Pin ?: findings.pins.takeIf { it.size == 1 }?.firstOrNull()
            PAGE_TYPE.USER -> probeEntity as? User ?: findings.users.firstOrNull()
            PAGE_TYPE.SECTION -> probeEntity as? Section ?: findings.sections.firstOrNull()
            PAGE_TYPE.SEARCH_PINS, PAGE_TYPE.SEARCH_BOARDS -> {
                val typeName = if (pageType == PAGE_TYPE.SEARCH_BOARDS) "boards" else "pins"
                val query = findings.search_query
                    ?: finalUrl.toHttpUrlOrNull()?.queryParameter("q").orEmpty()
                // A SearchEntity is always built for search pages, even when the query is empty.
                SearchEntity(query, typeName)
            }
            else -> null
        }
    }

    fun buildTitle(
        pageType: PAGE_TYPE,
        finalUrl: String,
        infoEntity: CoreEntity?,
        findings: HtmlSSRFindings,
    ): String? {
        return when (pageType) {
            PAGE_TYPE.BOARD -> (infoEntity as? Board)?.name
            PAGE_TYPE.PIN -> {
                val segments = finalUrl.toHttpUrlOrNull()?.pathSegments.orEmpty().filter { it.isNotBlank() }
                val pinId = segments.getOrNull(1)
                // "/pin/123/" gives "pin_123", and a URL with no second segment gives "pin".
                if (pinId != null) "pin_$pinId" else "pin"
            }

            PAGE_TYPE.USER -> {
                val userInfo = infoEntity as? User
                // The username is preferred, and full_name is used only when the username is null.
                userInfo?.username ?: userInfo?.full_name
            }

            PAGE_TYPE.SECTION -> {
                val section = infoEntity as? Section
                section?.title ?: section?.slug
            }

            PAGE_TYPE.SEARCH_PINS, PAGE_TYPE.SEARCH_BOARDS -> {
                val typeName = if (pageType == PAGE_TYPE.SEARCH_BOARDS) "boards" else "pins"
                val query = findings.search_query ?: finalUrl.toHttpUrlOrNull()?.queryParameter("q")
                // A null or blank query gives "search pins" or "search boards"; otherwise the
                // query is appended after a colon.
                if (query.isNullOrBlank()) "search $typeName" else "search $typeName: $query"
            }

            else -> null
        }
    }

    /**
     * The order of checks matters: "/pin/123" has two segments and would count as a board, and
     * "/search/pins" would too, so both are tested before the segment counts. "/alice/recipes/" is
     * BOARD, "/alice/recipes/soups" is SECTION, "/alice/" is USER and "/" is UNKNOWN.
     */
    fun pageTypeFromUrlOnly(urlNow: String): PAGE_TYPE {
        val url = urlNow.toHttpUrlOrNull() ?: return PAGE_TYPE.UNKNOWN
        val rawPath = url.encodedPath
        val segments = url.pathSegments.filter { it.isNotBlank() }
        val pathLower = rawPath.lowercase()
        val firstSegment = segments.firstOrNull()

        if (firstSegment.equals("pin", ignoreCase = true)) return PAGE_TYPE.PIN
        if (pathLower.startsWith("/search/pins")) return PAGE_TYPE.SEARCH_PINS
        if (pathLower.startsWith("/search/boards")) return PAGE_TYPE.SEARCH_BOARDS
        if (segments.size >= 3) return PAGE_TYPE.SECTION
        if (segments.size == 2) return PAGE_TYPE.BOARD
        if (segments.size == 1) return PAGE_TYPE.USER
        return PAGE_TYPE.UNKNOWN
    }

    suspend fun parseHtmlFindingsOnce(): HtmlSSRFindings? {
        return runCatching {
            // Any exception from reading the findings is turned into null.
            Tools.parseHtmlFindings(controller = controller)
        }.getOrNull()
    }

    suspend fun probeInfoEntity(urlNow: String): ProbeResult<CoreEntity> {
        // A URL that does not parse is reported as NotReady rather than thrown.
        val url = urlNow.toHttpUrlOrNull() ?: return ProbeResult.NotReady
        val segments = url.pathSegments.filter { it.isNotBlank() }
        val pageType = pageTypeFromUrlOnly(urlNow)

        // 1) SEARCH (usa query q, no cookies)
        if (pageType == PAGE_TYPE.SEARCH_PINS || pageType == PAGE_TYPE.SEARCH_BOARDS) {
            val typeName = if (pageType == PAGE_TYPE.SEARCH_BOARDS) "boards" else "pins"
            val q = url.queryParameter("q") ?: ""
            // Search pages need no request; a missing q gives an empty query.
            return ProbeResult.Success(SearchEntity(q, typeName))
        }

        // client HTTP with cookies
        val baseUrl = "https://www.pinterest.com/"
        // The fetches below send the cookies that the web view holds for the site root.
        val cookieHeader = controller.automation.getCookies(baseUrl)

        // 2) BOARD / PIN / USER / SECTION -> Tools.fetch*InfoJson, then parse the first entity
        return when (pageType) {
            PAGE_TYPE.BOARD -> {
                val username = segments.getOrNull(0)
                val slug = segments.getOrNull(1)
                if (username.isNullOrBlank() || slug.isNullOrBlank()) return ProbeResult.NotReady
                // A failed fetch becomes null JSON, which parseFirstEntity maps to null and this
                // branch then reports as NotReady.
                val json = runCatching { Tools.fetchBoardInfoJson(username, slug, cookieHeader, replayHttp.client) }.getOrNull()
                "OpenAndInspectStepInternals: board info json: ${json?.length}".sout()
                // A parsed entity that is not a Board is treated the same as no entity.
                val entity = parseFirstEntity(json) as? Board
                "OpenAndInspectStepInternals: board info entity: ${entity?.id}".sout()
                return when (entity) {
                    null -> ProbeResult.NotReady
                    else -> ProbeResult.Success(entity)
                }
            }

            PAGE_TYPE.PIN -> {
                val pinId = segments.getOrNull(1)
                // The URL must have the form "/pin/<id>"; the first-segment check is
                // case-sensitive here, while pageTypeFromUrlOnly ignores case.
                if (segments.firstOrNull() != "pin" || pinId.isNullOrBlank()) return ProbeResult.NotReady
                val json = runCatching { Tools.fetchPinInfoJson(pinId, cookieHeader, replayHttp.client) }.getOrNull()
                val entity = parseFirstEntity(json) as? Pin
                return when (entity) {
                    null -> ProbeResult.NotReady
                    else -> ProbeResult.Success(entity)
                }
            }

            PAGE_TYPE.USER -> {
                val username = segments.getOrNull(0)
                if (username.isNullOrBlank()) return ProbeResult.NotReady
                val json = runCatching { Tools.fetchUserInfoJson(username, cookieHeader, replayHttp.client) }.getOrNull()
                val entity = parseFirstEntity(json) as? User
                return when (entity) {
                    null -> ProbeResult.NotReady
                    else -> ProbeResult.Success(entity)
                }
            }

            PAGE_TYPE.SECTION -> {
                val username = segments.getOrNull(0)
                val slug = segments.getOrNull(1)
                val sectionSlug = segments.getOrNull(2)
                // All three segments (username, board slug and section slug) must be non-blank
                // before any request is made.
                if (username.isNullOrBlank() || slug.isNullOrBlank() || sectionSlug.isNullOrBlank()) return ProbeResult.NotReady
                val json = runCatching {
                    Tools.fetchSectionInfoJson(
                        username,
                        slug,
                        sectionSlug,
                        cookieHeader,
                        replayHttp.client
                    )
                }.getOrNull()
                val entity = parseFirstEntity(json) as? Section
                return when (entity) {
                    null -> ProbeResult.NotReady
                    else -> ProbeResult.Success(entity)
                }
            }

            else -> ProbeResult.NotReady
        }
    }
}

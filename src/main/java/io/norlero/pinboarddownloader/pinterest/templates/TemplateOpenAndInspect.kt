/*
 * Opens a Pinterest link, works out what kind of page it points to and fetches the entity behind
 * it, returning a canonical URL, page type, entity, SSR findings, a title and a base path
 * suggestion. run validates and resolves the start URL once, then loops over attempts, each with a
 * new TemplateSession that loads the HTML, parses findings, decides the page type and hands off to
 * fetchInfoEntity. chooseCanonicalFinalUrl runs twice, before and after the entity fetch, so a
 * board URL can be refined by what the fetch returns. A HomeErrorException ends run at once, while
 * timeouts and other throwables are stored and the loop moves to the next attempt. The gate is
 * awaited before the start and again before every attempt.
 */
package io.norlero.pinboarddownloader.pinterest.templates

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.CoreEntity
import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.data_models.PAGE_TYPE
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.data_models.SearchEntity
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.data_models.User
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.contracts.OpenAndInspectResults
import io.norlero.pinboarddownloader.pinterest.other.AppError
import io.norlero.pinboarddownloader.pinterest.other.HomeErrorException
import io.norlero.pinboarddownloader.pinterest.other.HomeRetryableOpenFailureKind
import io.norlero.pinboarddownloader.pinterest.utils.InfoRequests
import io.norlero.pinboarddownloader.pinterest.utils.PathDecider
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import io.norlero.pinboarddownloader.utils.globalOkHttpClient
import io.norlero.pinboarddownloader.utils.HttpIdentity
import io.norlero.pinboarddownloader.utils.sout

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import org.koin.java.KoinJavaComponent

/**
 * Online home-flow orchestrator:
 * 1) normalize start link (including pin.it resolution)
 * 2) load HTML and detect PageType
 * 3) fetch canonical entity info
 */
class TemplateOpenAndInspect(
    private val gate: ExecutionGate,
) {

    /**
     * Turns a user-supplied link into OpenAndInspectResults, or throws HomeErrorException. It
     * returns from the first attempt that gets through the entity fetch, and throws the last
     * stored error when no attempt does. maxAttempts below 1 still gives one attempt.
     */
    suspend fun run(
        inputUrl: String,
        maxAttempts: Int = 2,
    ): OpenAndInspectResults {
        // Waits for network before any request, including the short-link resolution further down.
        gate.awaitCanRun(requiresForeground = false, requiresNetwork = true)

        val trimmed = inputUrl.trim()
        // Only input starting with "/" is made absolute here, so a site-relative path can pass
        // validateUrl. Any other input is validated exactly as typed.
        val startUrl = if (trimmed.startsWith("/")) Tools.absolutizePinterestUrl(trimmed) else trimmed
        // The logged URL is cut to 120 characters.
        sout("TemplateOpenAndInspect: start url='${startUrl.take(120)}'")

        // An invalid start URL fails at once, with no attempts. The validator's own error is used
        // when it supplies one, and UnexpectedOpenFailure when it does not.
        val (startValid, startValidation) = Tools.validateUrl(startUrl)
        if (!startValid) {
            throw HomeErrorException(startValidation ?: AppError.Home.UnexpectedOpenFailure)
        }

        // Every input is absolutized again here, so that resolution and the comparison below both
        // work on the same form.
        val initialAbsolute = Tools.absolutizePinterestUrl(startUrl)
        // The user agent from this identity is shared by the resolve step and by every session
        // created in the loop.
        val identity: HttpIdentity = KoinJavaComponent.get(HttpIdentity::class.java)

        val resolved = Tools.resolvePinItIfNeeded(
            url = initialAbsolute,
            client = globalOkHttpClient,
            userAgent = identity.userAgent,
        )
        // Holds the resolved URL only when resolution changed it, and null otherwise. It is passed
        // as resolvedUrl in every PrivateOrUnavailable this method builds.
        val redirectedFrom = if (resolved != initialAbsolute) resolved else null

        // A resolved URL that fails validation is reported as private or unavailable rather than
        // as invalid input. Its reason is the validator's reason name, or "ValidationFailed" when
        // the validator gives none.
        val (resolvedValid, resolvedValidation) = Tools.validateUrl(resolved)
        if (!resolvedValid) {
            val reason = resolvedValidation?.reason?.name ?: "ValidationFailed"
            throw HomeErrorException(
                AppError.Home.PrivateOrUnavailable(
                    inputUrl = inputUrl.trim(),
                    resolvedUrl = redirectedFrom,
                    finalUrl = resolved,
                    redirectReason = "Redirected to generic page ($reason)",
                ),
            )
        }

        // Converted once, and the same URL is requested on every attempt.
        val normalized = Tools.convert_url_if_needed(resolved)

        // Keeps only the most recent retryable failure; errors from earlier attempts are
        // overwritten.
        var lastError: Throwable? = null
        // For example, maxAttempts = 0 or -3 becomes 1, so the loop body always runs at least
        // once.
        val attempts = maxAttempts.coerceAtLeast(1)
        // Inside this lambda, return@repeat ends only the current attempt, while the return
        // further down leaves run itself.
        repeat(attempts) { i ->
            gate.awaitCanRun(requiresForeground = false, requiresNetwork = true)
            val attemptNo = i + 1
            sout("TemplateOpenAndInspect: attempt $attemptNo/$attempts")
            // A fresh session per attempt means nothing from a failed attempt's session carries
            // over. The same session is passed to fetchInfoEntity, which reads its cookie header.
            val session = TemplateSession(identity.userAgent)
            try {
                // The page is requested as a plain GET with SessionHeaderMode.NONE.
                val loaded = session.execute(
                    requestData = TemplateRequestData(
                        method = "GET",
                        url = normalized,
                        sessionHeaderMode = SessionHeaderMode.NONE,
                    ),
                )
                // The redirect check comes before the status check. A redirect to a generic page
                // is therefore reported as private or unavailable even when the final response
                // succeeded.
                val finalUrlString = loaded.finalUrl.toString()
                Tools.detectRedirectReason(finalUrlString)?.let { reason ->
                    throw HomeErrorException(
                        AppError.Home.PrivateOrUnavailable(
                            inputUrl = inputUrl.trim(),
                            resolvedUrl = redirectedFrom,
                            finalUrl = finalUrlString,
                            redirectReason = reason,
                        ),
                    )
                }

                // 401, 403 and 404 are final and throw PrivateOrUnavailable, which the catch below
                // rethrows. Any other failing code, such as 500, only records a retryable error.
                if (!loaded.isSuccessful) {
                    if (loaded.code in setOf(401, 403, 404)) {
                        throw HomeErrorException(
                            AppError.Home.PrivateOrUnavailable(
                                inputUrl = inputUrl.trim(),
                                resolvedUrl = redirectedFrom,
                                finalUrl = finalUrlString,
                                redirectReason = "HTTP ${loaded.code}",
                            ),
                        )
                    }
                    // Other HTTP failures are retried with a fresh session
                    lastError = retryableOpenFailure()
                    return@repeat
                }

                // A null or whitespace-only body counts as a retryable failure, just like a
                // failing status code.
                val html = loaded.body?.takeIf { it.isNotBlank() }
                if (html == null) {
                    lastError = retryableOpenFailure()
                    return@repeat
                }
                // The findings may be null, in which case the handler id passed on is null as
                // well.
                val ssr = Tools.parseHtmlFindings(html, null)
                // The URL alone decides the page type. UNKNOWN throws UnsupportedLink, which is
                // not retried.
                val decision = Tools.decidePageType(finalUrlString, ssr?.initialHandlerId)
                val pageType = decision.fromUrl
                if (pageType == PAGE_TYPE.UNKNOWN) {
                    throw HomeErrorException(AppError.Home.UnsupportedLink)
                }
                // The handler's page type is only reported, never used. For example, if the URL
                // says BOARD and the handler says PIN, a report is sent and the flow goes on as
                // BOARD.
                val handlerPageType = decision.fromHandler
                if (handlerPageType != null && handlerPageType != PAGE_TYPE.UNKNOWN && handlerPageType != pageType) {
                    reportHandlerMismatch(
                        finalUrl = finalUrlString,
                        handlerId = ssr?.initialHandlerId,
                        urlPageType = pageType,
                        handlerPageType = handlerPageType,
                    )
                }

                // Enrichment comes before the canonical choice and the entity fetch, so on search
                // pages both already see a query and a scope.
                val enrichedSsr = enrichFindings(ssr, finalUrlString, pageType)
                // This first pass has no entity yet, so only a single SSR board URL can change the
                // URL here.
                val canonicalFromFound = chooseCanonicalFinalUrl(
                    fetchedFinalUrl = finalUrlString,
                    pageType = pageType,
                    findings = enrichedSsr,
                    infoEntity = null,
                )
                if (canonicalFromFound.url != finalUrlString) {
                    sout("TemplateOpenAndInspect: canonicalized finalUrl via ${canonicalFromFound.source} -> '${canonicalFromFound.url.take(300)}'")
                }
                // The entity is fetched using the canonicalized URL, so on boards the URL parts
                // come from the SSR board URL when one was chosen.
                val entity = fetchInfoEntity(
                    session = session,
                    pageType = pageType,
                    finalUrl = canonicalFromFound.url,
                    findings = enrichedSsr,
                    originalInput = inputUrl.trim(),
                    resolvedForReport = redirectedFrom,
                )
                // The second pass has the entity, and a board info URL takes priority over the SSR
                // one.
                val canonicalFinalUrl = chooseCanonicalFinalUrl(
                    fetchedFinalUrl = canonicalFromFound.url,
                    pageType = pageType,
                    findings = enrichedSsr,
                    infoEntity = entity,
                ).url
                if (canonicalFinalUrl != canonicalFromFound.url) {
                    // The choice is computed again here only to log its source.
                    sout("TemplateOpenAndInspect: refined canonical finalUrl via ${chooseCanonicalFinalUrl(canonicalFromFound.url, pageType, enrichedSsr, entity).source} -> '${canonicalFinalUrl.take(300)}'")
                }

                // Title and base path are built from the same refined URL, entity and findings
                // that are returned alongside them.
                return OpenAndInspectResults(
                    finalUrl = canonicalFinalUrl,
                    pageType = pageType,
                    infoEntity = entity,
                    ssrFindings = enrichedSsr,
                    title = buildTitle(
                        pageType = pageType,
                        finalUrl = canonicalFinalUrl,
                        infoEntity = entity,
                        findings = enrichedSsr,
                    ),
                    basePathSuggestion = buildBasePathSuggestion(
                        pageType = pageType,
                        finalUrl = canonicalFinalUrl,
                        infoEntity = entity,
                        findings = enrichedSsr,
                    ),
                )
            } catch (e: HomeErrorException) {
                // Every HomeErrorException is final. That includes the RetryableOpenFailure that
                // fetchInfoEntity throws, so that error ends run without another attempt.
                throw e
            } catch (ce: CancellationException) {
                // Only a timeout becomes a retryable failure, with the timeout kept as the cause.
                // Any other cancellation is rethrown so that coroutine cancellation still
                // propagates.
                if (ce is TimeoutCancellationException) {
                    lastError = HomeErrorException(
                        AppError.Home.RetryableOpenFailure(HomeRetryableOpenFailureKind.TRANSIENT_OPEN_FAILURE),
                        ce,
                    )
                } else {
                    throw ce
                }
            } catch (t: Throwable) {
                // Any other throwable, such as an I/O or parsing error, is wrapped with the
                // original kept as the cause, and the loop moves to the next attempt.
                lastError = HomeErrorException(
                    AppError.Home.RetryableOpenFailure(HomeRetryableOpenFailureKind.TRANSIENT_OPEN_FAILURE),
                    t,
                )
            }
        }

        // Throws the error stored by the last failed attempt. UnexpectedOpenFailure is used only
        // if no attempt stored one.
        throw lastError ?: HomeErrorException(AppError.Home.UnexpectedOpenFailure)
    }

    /**
     * Picks the info request from the page type and the path parts of finalUrl. It returns the
     * parsed entity or a single SSR entity, and otherwise throws. Search pages are built locally
     * without a request, and every other page type returns null, which run accepts.
     */
    private suspend fun fetchInfoEntity(
        session: TemplateSession,
        pageType: PAGE_TYPE,
        finalUrl: String,
        findings: HtmlSSRFindings?,
        originalInput: String,
        resolvedForReport: String?,
    ): CoreEntity? {
        // Path parts are read purely by position; see UrlParts.from.
        val parts = UrlParts.from(finalUrl)
        val cookieHeader = session.currentCookieHeaderOrNull()
        // Only the cookie header's length is logged, never its contents.
        val cookieLen = cookieHeader?.length ?: 0
        return when (pageType) {
            PAGE_TYPE.BOARD -> {
                // A board request needs a username and a slug. For example, a path /alice/recipes/
                // gives alice and recipes.
                val username = parts.username
                val slug = parts.boardSlug
                if (!username.isNullOrBlank() && !slug.isNullOrBlank()) {
                    sout("TemplateOpenAndInspect: BOARD info fetch via Tools.fetchBoardInfoResult username='$username' slug='$slug' cookies=$cookieLen")
                    val raw = Tools.fetchBoardInfoResult(username = username, boardSlug = slug, cookieHeader = cookieHeader)
                    // The body is parsed only on Success. The fallback applies only when SSR found
                    // exactly one board; zero or several boards give no fallback.
                    finalizeInfoEntity(
                        label = "BOARD",
                        result = raw,
                        parsed = (raw as? InfoRequests.Result.Success)?.body?.let { TemplateEntityParsers.parseBoardInfo(it, finalUrl) },
                        fallback = findings?.boards?.singleOrNull(),
                        originalInput = originalInput,
                        resolvedForReport = resolvedForReport,
                        finalUrl = finalUrl,
                    )
                } else {
                    // Without URL parts, a single SSR board is the only source. With none, a
                    // retryable failure is thrown, and run rethrows it rather than retrying.
                    val fallback = findings?.boards?.singleOrNull()
                    if (fallback == null) sout("TemplateOpenAndInspect: BOARD info skipped, missing url parts, and no SSR fallback; retryable open failure")
                    else sout("TemplateOpenAndInspect: BOARD info skipped, missing url parts; using SSR fallback ${describeEntity(fallback)}")
                    fallback ?: throw retryableOpenFailure()
                }
            }

            PAGE_TYPE.SECTION -> {
                val username = parts.username
                val boardSlug = parts.boardSlug
                val sectionSlug = parts.sectionSlug
                // A section request needs all three segments, for example /alice/recipes/soups.
                if (!username.isNullOrBlank() && !boardSlug.isNullOrBlank() && !sectionSlug.isNullOrBlank()) {
                    sout("TemplateOpenAndInspect: SECTION info fetch via Tools.fetchSectionInfoResult username='$username' board='$boardSlug' section='$sectionSlug' cookies=$cookieLen")
                    val raw = Tools.fetchSectionInfoResult(
                        username = username,
                        boardSlug = boardSlug,
                        sectionSlug = sectionSlug,
                        cookieHeader = cookieHeader,
                    )
                    // The section parser gets only the body, whereas the board parser also gets
                    // finalUrl.
                    finalizeInfoEntity(
                        label = "SECTION",
                        result = raw,
                        parsed = (raw as? InfoRequests.Result.Success)?.body?.let { TemplateEntityParsers.parseSectionInfo(it) },
                        fallback = findings?.sections?.singleOrNull(),
                        originalInput = originalInput,
                        resolvedForReport = resolvedForReport,
                        finalUrl = finalUrl,
                    )
                } else {
                    // As for boards, exactly one SSR section is needed when the path lacks parts.
                    val fallback = findings?.sections?.singleOrNull()
                    if (fallback == null) sout("TemplateOpenAndInspect: SECTION info skipped, missing url parts, and no SSR fallback; retryable open failure")
                    else sout("TemplateOpenAndInspect: SECTION info skipped, missing url parts; using SSR fallback ${describeEntity(fallback)}")
                    fallback ?: throw retryableOpenFailure()
                }
            }

            PAGE_TYPE.PIN -> {
                val pinId = parts.pinId
                // The pin id comes only from a path of the form /pin/<id>; see UrlParts.from.
                if (!pinId.isNullOrBlank()) {
                    sout("TemplateOpenAndInspect: PIN info fetch via Tools.fetchPinInfoResult pinId='$pinId' cookies=$cookieLen")
                    val raw = Tools.fetchPinInfoResult(pinId = pinId, cookieHeader = cookieHeader)
                    finalizeInfoEntity(
                        label = "PIN",
                        result = raw,
                        parsed = (raw as? InfoRequests.Result.Success)?.body?.let { TemplateEntityParsers.parsePinInfo(it) },
                        fallback = findings?.pins?.singleOrNull(),
                        originalInput = originalInput,
                        resolvedForReport = resolvedForReport,
                        finalUrl = finalUrl,
                    )
                } else {
                    // Exactly one SSR pin is needed when the path has no pin id.
                    val fallback = findings?.pins?.singleOrNull()
                    if (fallback == null) sout("TemplateOpenAndInspect: PIN info skipped, missing pin id, and no SSR fallback; retryable open failure")
                    else sout("TemplateOpenAndInspect: PIN info skipped, missing pin id; using SSR fallback ${describeEntity(fallback)}")
                    fallback ?: throw retryableOpenFailure()
                }
            }

            PAGE_TYPE.USER -> {
                val username = parts.username
                // The username is the first path segment, as long as the path does not start with
                // "pin".
                if (!username.isNullOrBlank()) {
                    sout("TemplateOpenAndInspect: USER info fetch via Tools.fetchUserInfoResult username='$username' cookies=$cookieLen")
                    val raw = Tools.fetchUserInfoResult(username = username, cookieHeader = cookieHeader)
                    finalizeInfoEntity(
                        label = "USER",
                        result = raw,
                        parsed = (raw as? InfoRequests.Result.Success)?.body?.let { TemplateEntityParsers.parseUserInfo(it) },
                        fallback = findings?.users?.singleOrNull(),
                        originalInput = originalInput,
                        resolvedForReport = resolvedForReport,
                        finalUrl = finalUrl,
                    )
                } else {
                    // Exactly one SSR user is needed when the path has no username.
                    val fallback = findings?.users?.singleOrNull()
                    if (fallback == null) sout("TemplateOpenAndInspect: USER info skipped, missing username, and no SSR fallback; retryable open failure")
                    else sout("TemplateOpenAndInspect: USER info skipped, missing username; using SSR fallback ${describeEntity(fallback)}")
                    fallback ?: throw retryableOpenFailure()
                }
            }

            PAGE_TYPE.SEARCH_PINS -> {
                // The query is taken from SSR findings first, then from the q parameter, then "".
                // For example, a final URL ending in ?q=cats with no SSR query gives "cats".
                val query = findings?.search_query
                    ?: finalUrl.toHttpUrlOrNull()?.queryParameter("q")
                    ?: ""
                SearchEntity(query = query, scope = "pins")
            }

            PAGE_TYPE.SEARCH_BOARDS -> {
                // Same query order as SEARCH_PINS; only the scope differs.
                val query = findings?.search_query
                    ?: finalUrl.toHttpUrlOrNull()?.queryParameter("q")
                    ?: ""
                SearchEntity(query = query, scope = "boards")
            }

            else -> null
        }
    }

    /**
     * Builds a base path through PathDecider for each page type, and returns null for any other
     * type. The entity can be null, or of another type, when the fetch gave nothing usable. The
     * cast then passes null along with the literal label.
     */
    private fun buildBasePathSuggestion(
        pageType: PAGE_TYPE,
        finalUrl: String,
        infoEntity: CoreEntity?,
        findings: HtmlSSRFindings?,
    ): String? {
        return when (pageType) {
            PAGE_TYPE.SEARCH_PINS -> {
                // Unlike buildTitle, this query always ends with a value: the entity's query, then
                // SSR, then q, then the literal "search".
                val query = (infoEntity as? SearchEntity)?.query
                    ?: findings?.search_query
                    ?: finalUrl.toHttpUrlOrNull()?.queryParameter("q")
                    ?: "search"
                PathDecider.basePathForSearch(scope = "pins", query = query)
            }
            PAGE_TYPE.SEARCH_BOARDS -> {
                val query = (infoEntity as? SearchEntity)?.query
                    ?: findings?.search_query
                    ?: finalUrl.toHttpUrlOrNull()?.queryParameter("q")
                    ?: "search"
                PathDecider.basePathForSearch(scope = "boards", query = query)
            }
            PAGE_TYPE.BOARD -> PathDecider.basePathForBoard(infoEntity as? Board, "board")
            PAGE_TYPE.SECTION -> PathDecider.basePathForSection(infoEntity as? Section, "section")
            PAGE_TYPE.PIN -> {
                // An SSR pin, if present, decides the id even when that id is null
                val pinId = (infoEntity as? Pin)?.id
                    ?: findings?.pins?.firstOrNull().let { first ->
                        if (first != null) first.id else UrlParts.from(finalUrl).pinId ?: "pin"
                    }
                // For example, with no Pin entity, no SSR pins and a path /pin/123/, the id is
                // "123". With none of these it is "pin", and with an SSR pin that has no id it is
                // null.
                PathDecider.basePathForPin(pinId)
            }
            PAGE_TYPE.USER -> PathDecider.basePathForUser(infoEntity as? User, "user")
            else -> null
        }
    }

    /**
     * Picks a display title and may return null. Unlike the entity fetch, the SSR fallbacks here
     * use firstOrNull, so with several SSR boards the first board's name is used.
     */
    private fun buildTitle(
        pageType: PAGE_TYPE,
        finalUrl: String,
        infoEntity: CoreEntity?,
        findings: HtmlSSRFindings?,
    ): String? {
        return when (pageType) {
            PAGE_TYPE.SEARCH_PINS, PAGE_TYPE.SEARCH_BOARDS -> (infoEntity as? SearchEntity)?.query
                ?: findings?.search_query
                ?: finalUrl.toHttpUrlOrNull()?.queryParameter("q")
            PAGE_TYPE.BOARD -> (infoEntity as? Board)?.name ?: findings?.boards?.firstOrNull()?.name
            PAGE_TYPE.SECTION -> (infoEntity as? Section)?.title ?: findings?.sections?.firstOrNull()?.title
            PAGE_TYPE.PIN -> (infoEntity as? Pin)?.id?.let { "Pin $it" }
                ?: findings?.pins?.firstOrNull()?.id?.let { "Pin $it" }
            // The order is the entity's full_name, then its username, then the first SSR user's
            // full_name, then that user's username.
            PAGE_TYPE.USER -> {
                val user = infoEntity as? User
                user?.full_name
                    ?: user?.username
                    ?: findings?.users?.firstOrNull()?.full_name
                    ?: findings?.users?.firstOrNull()?.username
            }
            else -> null
        }
    }

    /**
     * A null source means the fetched URL was kept. Otherwise the source names where the URL came
     * from, and it is used only in log lines.
     */
    private data class CanonicalUrlChoice(
        val url: String,
        val source: String?,
    )

    /**
     * Only board pages are canonicalized; every other page type keeps the fetched URL.
     */
    private fun chooseCanonicalFinalUrl(
        fetchedFinalUrl: String,
        pageType: PAGE_TYPE,
        findings: HtmlSSRFindings?,
        infoEntity: CoreEntity?,
    ): CanonicalUrlChoice {
        if (pageType != PAGE_TYPE.BOARD) return CanonicalUrlChoice(url = fetchedFinalUrl, source = null)

        /**
         * Resolves a relative URL against the fetched URL's host and strips the query and
         * fragment. For example, /alice/recipes/?x=1#top becomes the absolute URL with only that
         * path. An unparseable URL gives null.
         */
        fun normalizeBoardUrl(raw: String): String? {
            val abs = Tools.absolutizePinterestUrl(raw, fetchedFinalUrl.toHttpUrlOrNull()?.host)
            val u = abs.toHttpUrlOrNull() ?: return null
            return u.newBuilder().query(null).fragment(null).build().toString()
        }

        /**
         * A non-blank board info URL wins. SSR is used only when it holds exactly one board.
         */
        val raw = (infoEntity as? Board)?.url?.takeIf { it.isNotBlank() }
            ?: findings?.boards?.singleOrNull()?.url?.takeIf { it.isNotBlank() }

        return if (raw == null) {
            CanonicalUrlChoice(url = fetchedFinalUrl, source = null)
        } else {
            // The source follows the same priority as raw. If normalization fails, the fetched URL
            // is kept with no source.
            normalizeBoardUrl(raw)?.let {
                CanonicalUrlChoice(
                    url = it,
                    source = when {
                        (infoEntity as? Board)?.url?.isNotBlank() == true -> "BOARD_INFO_URL"
                        else -> "SSR_BOARD_URL"
                    },
                )
            } ?: CanonicalUrlChoice(url = fetchedFinalUrl, source = null)
        }
    }

    /**
     * Records a non-fatal Crashlytics report when the URL and the SSR handler disagree about the
     * page type. The custom keys are set before recordException so they go with this report. The
     * URL is cut to 500 characters and the handler id to 200.
     */
    private fun reportHandlerMismatch(
        finalUrl: String,
        handlerId: String?,
        urlPageType: PAGE_TYPE,
        handlerPageType: PAGE_TYPE,
    ) {
        Firebase.crashlytics.setCustomKey("template_open_mismatch_final_url", finalUrl.take(500))
        Firebase.crashlytics.setCustomKey("template_open_mismatch_handler_id", (handlerId ?: "").take(200))
        Firebase.crashlytics.setCustomKey("template_open_mismatch_url_page_type", urlPageType.name)
        Firebase.crashlytics.setCustomKey("template_open_mismatch_handler_page_type", handlerPageType.name)
        Firebase.crashlytics.recordException(
            IllegalStateException("Template openAndInspect URL page type differs from SSR handler page type"),
        )
    }

    /**
     * Changes only search pages, creating empty findings when there are none. Existing SSR values
     * win; otherwise the query falls back to q and the scope to the page type. Other page types
     * are returned as given, including null.
     */
    private fun enrichFindings(
        findings: HtmlSSRFindings?,
        finalUrl: String,
        pageType: PAGE_TYPE,
    ): HtmlSSRFindings? {
        val fallbackQuery = finalUrl.toHttpUrlOrNull()?.queryParameter("q")
        return when (pageType) {
            PAGE_TYPE.SEARCH_PINS -> (findings ?: HtmlSSRFindings()).copy(
                search_query = findings?.search_query ?: fallbackQuery,
                search_scope = findings?.search_scope ?: "pins",
            )
            PAGE_TYPE.SEARCH_BOARDS -> (findings ?: HtmlSSRFindings()).copy(
                search_query = findings?.search_query ?: fallbackQuery,
                search_scope = findings?.search_scope ?: "boards",
            )
            else -> findings
        }
    }

    /**
     * Priority is parsed, then SSR fallback, then private for 404 or 410, then a retryable
     * failure. A 404 together with a single SSR entity therefore still returns that entity.
     */
    private fun <T : CoreEntity> finalizeInfoEntity(
        label: String,
        result: InfoRequests.Result,
        parsed: T?,
        fallback: T?,
        originalInput: String,
        resolvedForReport: String?,
        finalUrl: String,
    ): T {
        return when {
            parsed != null -> {
                sout("TemplateOpenAndInspect: $label info ${describeInfoResult(result)} -> parsed ${describeEntity(parsed)}")
                parsed
            }
            fallback != null -> {
                sout("TemplateOpenAndInspect: $label info ${describeInfoResult(result)} -> using SSR fallback ${describeEntity(fallback)}")
                fallback
            }
            // 410 counts as private here, although the page-load check in run only treats 401, 403
            // and 404 that way.
            result is InfoRequests.Result.HttpFailure && (result.code == 404 || result.code == 410) -> {
                sout("TemplateOpenAndInspect: $label info http(code=${result.code}) and no SSR fallback -> private/unavailable")
                throw HomeErrorException(
                    AppError.Home.PrivateOrUnavailable(
                        inputUrl = originalInput,
                        resolvedUrl = resolvedForReport,
                        finalUrl = finalUrl,
                        redirectReason = "HTTP ${result.code}",
                    ),
                )
            }
            else -> {
                sout("TemplateOpenAndInspect: $label info ${describeInfoResult(result)} and no SSR fallback -> retryable open failure")
                throw retryableOpenFailure()
            }
        }
    }

    /**
     * Builds a short form for log lines; known entity types show only their id.
     */
    private fun describeEntity(entity: CoreEntity?): String = when (entity) {
        is Board -> "Board(id=${entity.id})"
        is Section -> "Section(id=${entity.id})"
        is Pin -> "Pin(id=${entity.id})"
        is User -> "User(id=${entity.id})"
        null -> "null"
        else -> entity::class.java.simpleName
    }

    /**
     * Builds a log summary. Success shows the body length rather than the body, and NetworkFailure
     * shows the exception class and message.
     */
    private fun describeInfoResult(result: InfoRequests.Result): String = when (result) {
        is InfoRequests.Result.Success -> "success(code=${result.code}, bodyLen=${result.body.length})"
        is InfoRequests.Result.HttpFailure -> "http(code=${result.code})"
        is InfoRequests.Result.EmptyBody -> "empty_body"
        is InfoRequests.Result.NetworkFailure -> "network(${result.throwable::class.java.simpleName}: ${result.throwable.message})"
    }

    /**
     * Creates a new exception on every call, with no cause attached.
     */
    private fun retryableOpenFailure(): HomeErrorException =
        HomeErrorException(
            AppError.Home.RetryableOpenFailure(HomeRetryableOpenFailureKind.TRANSIENT_OPEN_FAILURE),
        )

    /**
     * Holds the path segments of a URL, picked by position alone with no check of the page type.
     */
    private data class UrlParts(
        val username: String? = null,
        val boardSlug: String? = null,
        val sectionSlug: String? = null,
        val pinId: String? = null,
    ) {
        companion object {
            fun from(url: String): UrlParts {
                // An unparseable URL gives all fields null.
                val http = url.toHttpUrlOrNull() ?: return UrlParts()
                // Blank segments, such as the empty one from a trailing slash, are dropped. For
                // example, /alice/recipes/ gives [alice, recipes].
                val segs = http.pathSegments.filter { it.isNotBlank() }
                // The pin check comes first, so /pin/123 is not read as a username and a board.
                // /pin alone gives a null pin id.
                if (segs.firstOrNull() == "pin") {
                    return UrlParts(pinId = segs.getOrNull(1))
                }
                // Three or more segments use the first three, and extras are ignored. For example,
                // /alice/recipes/soups/x gives alice, recipes and soups.
                if (segs.size >= 3) {
                    return UrlParts(
                        username = segs.getOrNull(0),
                        boardSlug = segs.getOrNull(1),
                        sectionSlug = segs.getOrNull(2),
                    )
                }
                // Two segments give a username and a board slug, with no section.
                if (segs.size == 2) {
                    return UrlParts(
                        username = segs.getOrNull(0),
                        boardSlug = segs.getOrNull(1),
                    )
                }
                // One segment gives a username only.
                if (segs.size == 1) {
                    return UrlParts(username = segs.getOrNull(0))
                }
                // Reached only for a path with no non-blank segments, such as the site root.
                return UrlParts()
            }
        }
    }
}

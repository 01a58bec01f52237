/*
 * Posts requests to Pinterest's internal resource endpoints for board, user, pin, shuffle and
 * section data, and returns the outcome as a sealed Result. Each public fetch builds the matching
 * page URL, which is sent only as the Referer, and an options payload, then passes both to
 * executeInfo. executeInfo picks a cookie header (the caller's, then the cached one, then one
 * taken from the homepage), pulls the CSRF token through Tools and sends the request via
 * executeOnce. An HTTP failure gets exactly one retry with freshly downloaded homepage cookies.
 * All calls share cachedCookieHeader, so the cookies of one call carry over to later ones.
 */
package io.norlero.pinboarddownloader.pinterest.utils

import com.google.gson.Gson
import io.norlero.pinboarddownloader.utils.sout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object InfoRequests {
    private const val ORIGIN = "https://www.pinterest.com"
    private val gson = Gson()

    /**
     * Success holds a non-blank body with its status code. HttpFailure covers non-2xx replies and
     * keeps the body when it can be read. NetworkFailure wraps thrown exceptions, and executeInfo
     * also returns it when cookies or the CSRF token are missing. EmptyBody means a 2xx reply
     * whose body was null, blank or unreadable.
     */
    sealed interface Result {
        data class Success(val body: String, val code: Int) : Result
        data class HttpFailure(val code: Int, val body: String?) : Result
        data class NetworkFailure(val throwable: Throwable) : Result
        data object EmptyBody : Result
    }

    @Volatile private var cachedCookieHeader: String? = null
    private val cookieLock = Any()

    suspend fun fetchBoardInfo(
        client: OkHttpClient,
        username: String,
        boardSlug: String,
        cookieHeader: String? = null
    ): Result {
        val sourceUrl = ORIGIN.toHttpUrl().newBuilder()
            .addPathSegment(username)
            .addPathSegment(boardSlug)
            .addPathSegment("")
            .build()
            .toString()
        // The endpoint only picks the resource type. Which board is meant comes from the options
        // map, which executeOnce turns into JSON in the "data" form field.
        val url = "$ORIGIN/resource/BoardResource/get/"
        return executeInfo(
            client = client,
            url = url,
            referer = sourceUrl,
            jsonPayload = mapOf("options" to mapOf("username" to username, "slug" to boardSlug, "field_set_key" to "detailed")),
            cookieHeader = cookieHeader,
        )
    }

    /**
     * Only Success yields a body. HttpFailure, NetworkFailure and EmptyBody all become null, so
     * callers of the Json variants cannot tell them apart.
     */
    suspend fun fetchBoardInfoJson(
        client: OkHttpClient,
        username: String,
        boardSlug: String,
        cookieHeader: String? = null
    ): String? = (fetchBoardInfo(client, username, boardSlug, cookieHeader) as? Result.Success)?.body

    suspend fun fetchUserInfo(
        client: OkHttpClient,
        username: String,
        cookieHeader: String? = null
    ): Result {
        val sourceUrl = ORIGIN.toHttpUrl().newBuilder()
            .addPathSegment(username)
            .addPathSegment("")
            .build()
            .toString()
        // The "profile" field set asks for profile fields, where the board and pin requests ask
        // for "detailed".
        val url = "$ORIGIN/resource/UserResource/get/"
        return executeInfo(
            client = client,
            url = url,
            referer = sourceUrl,
            jsonPayload = mapOf("options" to mapOf("username" to username, "field_set_key" to "profile")),
            cookieHeader = cookieHeader,
        )
    }

    suspend fun fetchUserInfoJson(
        client: OkHttpClient,
        username: String,
        cookieHeader: String? = null
    ): String? = (fetchUserInfo(client, username, cookieHeader) as? Result.Success)?.body

    suspend fun fetchPinInfoJson(
        client: OkHttpClient,
        pinId: String,
        cookieHeader: String? = null
    ): String? = (fetchPinInfo(client, pinId, cookieHeader) as? Result.Success)?.body

    suspend fun fetchPinInfo(
        client: OkHttpClient,
        pinId: String,
        cookieHeader: String? = null
    ): Result {
        val sourceUrl = ORIGIN.toHttpUrl().newBuilder()
            .addPathSegment("pin")
            .addPathSegment(pinId)
            .addPathSegment("")
            .build()
            .toString()
        val url = "$ORIGIN/resource/PinResource/get/"
        return executeInfo(
            client = client,
            url = url,
            referer = sourceUrl,
            jsonPayload = mapOf("options" to mapOf("id" to pinId, "field_set_key" to "detailed")),
            cookieHeader = cookieHeader,
        )
    }

    suspend fun fetchShuffleItems(
        client: OkHttpClient,
        shuffleId: String,
        pinId: String,
        cookieHeader: String? = null
    ): Result {
        // The pin id only shapes this Referer. Which shuffle is loaded depends solely on shuffleId
        // in the proxied path.
        val sourceUrl = ORIGIN.toHttpUrl().newBuilder()
            .addPathSegment("pin")
            .addPathSegment(pinId)
            .addPathSegment("")
            .build()
            .toString()
        // ApiResource forwards to the path given in options.url, here /v3/shuffles/<shuffleId>/.
        val url = "$ORIGIN/resource/ApiResource/get/"
        // These field selectors go into data.fields verbatim. Their brace syntax is read by the
        // server and not parsed here.
        val fields =
            listOf(
                "shuffle.{id,items,effect_data,version,source_app_type_detailed}",
                "shuffleitem.{id,shuffle_item_image(),settings,item_type,is_background,text,template_config,bitmap_mask,mask,shuffle_asset,images[236x,750x,750x(heic)]}",
                "shuffleasset.{id,cutout_images[originals],source_images[236x]}"
            )
        // Gson serialises the empty context map as {}, so the key is still sent.
        val payload = mapOf(
            "options" to mapOf("url" to "/v3/shuffles/$shuffleId/", "data" to mapOf("fields" to fields)),
            "context" to emptyMap<String, Any?>()
        )
        return executeInfo(
            client = client,
            url = url,
            referer = sourceUrl,
            jsonPayload = payload,
            cookieHeader = cookieHeader,
        )
    }

    suspend fun fetchShuffleItemsJson(
        client: OkHttpClient,
        shuffleId: String,
        pinId: String,
        cookieHeader: String? = null
    ): String? = (fetchShuffleItems(client, shuffleId, pinId, cookieHeader) as? Result.Success)?.body

    suspend fun fetchSectionInfo(
        client: OkHttpClient,
        username: String,
        boardSlug: String,
        sectionSlug: String,
        cookieHeader: String? = null
    ): Result {
        val sourceUrl = ORIGIN.toHttpUrl().newBuilder()
            .addPathSegment(username)
            .addPathSegment(boardSlug)
            .addPathSegment(sectionSlug)
            .addPathSegment("")
            .build()
            .toString()
        val url = "$ORIGIN/resource/BoardSectionResource/get/"
        val payload = mapOf(
            "options" to mapOf(
                "board_slug" to boardSlug,
                "section_slug" to sectionSlug,
                "username" to username,
            ),
            "context" to emptyMap<String, Any?>(),
        )
        return executeInfo(
            client = client,
            url = url,
            referer = sourceUrl,
            jsonPayload = payload,
            cookieHeader = cookieHeader,
        )
    }

    suspend fun fetchSectionInfoJson(
        client: OkHttpClient,
        username: String,
        boardSlug: String,
        sectionSlug: String,
        cookieHeader: String? = null,
    ): String? = (fetchSectionInfo(client, username, boardSlug, sectionSlug, cookieHeader) as? Result.Success)?.body

    private suspend fun executeInfo(
        client: OkHttpClient,
        url: String,
        referer: String,
        jsonPayload: Any,
        cookieHeader: String?,
    ): Result = withContext(Dispatchers.IO) {
        // An explicit header wins and is cached for later calls. If there is none, the cached
        // value is used. Only when both are absent is the homepage downloaded. A blank caller
        // header is still stored and then rejected by the next check.
        val cookies = cookieHeader?.also { cachedCookieHeader = it }
            ?: cachedCookieHeader
            ?: fetchHomepageCookiesOrNull(client, false)?.also { cachedCookieHeader = it }
        if (cookies.isNullOrBlank()) {
            sout("InfoRequests: no cookies available for $url")
            // Missing cookies or a missing token are reported as NetworkFailure before any request
            // is sent.
            return@withContext Result.NetworkFailure(IllegalStateException("No cookies available for $url"))
        }

        val csrf = Tools.extractCsrfFromCookies(cookies)
        if (csrf.isNullOrBlank()) {
            sout("InfoRequests: csrftoken not found in cookies (len=${cookies.length})")
            return@withContext Result.NetworkFailure(IllegalStateException("Missing csrftoken for $url"))
        }

        // Only HttpFailure triggers the retry. NetworkFailure and EmptyBody from the first try are
        // returned unchanged.
        val firstAttempt = executeOnce(client, url, referer, jsonPayload, cookies, csrf)
        // Retry once with freshly fetched homepage cookies after an HTTP failure.
        if (firstAttempt is Result.HttpFailure) {
            // forceRefresh skips the cache check and always downloads the homepage. A non-blank
            // result is already stored under cookieLock inside that call.
            val refreshed = fetchHomepageCookiesOrNull(client, forceRefresh = true)
            if (refreshed.isNullOrBlank()) {
                sout("InfoRequests: cookie refresh failed; giving up for $url")
                return@withContext firstAttempt
            }
            cachedCookieHeader = refreshed

            val refreshedCsrf = Tools.extractCsrfFromCookies(refreshed)
            if (refreshedCsrf.isNullOrBlank()) {
                sout("InfoRequests: csrftoken not found after refresh; giving up for $url")
                return@withContext firstAttempt
            }

            val secondAttempt = executeOnce(client, url, referer, jsonPayload, refreshed, refreshedCsrf)
            // A network error or empty body on the retry returns the first HttpFailure, so the
            // caller still sees a status code.
            return@withContext when (secondAttempt) {
                is Result.Success -> secondAttempt
                is Result.HttpFailure -> secondAttempt
                else -> firstAttempt
            }
        }

        return@withContext firstAttempt
    }

    /**
     * Blocking. It must run off the main thread, as executeInfo ensures through
     * withContext(Dispatchers.IO).
     */
    private fun executeOnce(
        client: OkHttpClient,
        url: String,
        referer: String,
        jsonPayload: Any,
        cookieHeader: String,
        csrf: String,
    ): Result {
        // The whole payload becomes one urlencoded field. The user request, for example, sends
        // data={"options":{"username":"user1","field_set_key":"profile"}} before encoding.
        val dataValue = gson.toJson(jsonPayload)
        val formBody = FormBody.Builder()
            .add("data", dataValue)
            .build()

        // Any exception from building, executing or reading the call is logged and turned into
        // NetworkFailure instead of being thrown.
        return runCatching {
            val req =
                Request.Builder()
                    .url(url)
                    .post(formBody)
                    .header("User-Agent", "Mozilla/5.0 (Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/118 Safari/537.36")
                    .header("Accept", "application/json, text/javascript, */*; q=0.01")
                    .header("X-Requested-With", "XMLHttpRequest")
                    .header("Origin", ORIGIN)
                    .header("Referer", referer)
                    .header("Cookie", cookieHeader)
                    .header("X-CSRFToken", csrf)
                    .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    .build()

            // use closes the response on every branch, including the early returns.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // A body that fails to read on an error reply becomes null, so the HttpFailure
                    // keeps its code.
                    val text = runCatching { resp.body?.string() }.getOrNull()
                    sout("InfoRequests: HTTP ${resp.code} for $url")
                    return@use Result.HttpFailure(resp.code, text)
                }

                val text = runCatching { resp.body?.string() }.getOrNull()
                if (text.isNullOrBlank()) {
                    return@use Result.EmptyBody
                }
                Result.Success(text, resp.code)
            }
        }.onFailure { t ->
            sout("InfoRequests: network error for $url : ${t.message}")
        }.getOrElse { Result.NetworkFailure(it) }
    }

    /**
     * Returns a Cookie header string, or null when the download fails or yields no usable cookies.
     */
    private suspend fun fetchHomepageCookiesOrNull(client: OkHttpClient, forceRefresh: Boolean): String? =
        withContext(Dispatchers.IO) {
        // Without forceRefresh, a non-blank cached header is returned and no request is made.
        if (!forceRefresh) {
            val cached = synchronized(cookieLock) { cachedCookieHeader }
            if (!cached.isNullOrBlank()) return@withContext cached
        }

        val homeUrl = "$ORIGIN/"
        val req =
            Request.Builder()
                .url(homeUrl)
                .get()
                .header("User-Agent", "Mozilla/5.0 (Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/118 Safari/537.36")
                .build()

        val fetched = runCatching {
            // newBuilder makes a derived client that shares the caller's connection pool. It turns
            // redirect following on explicitly, so the cookies set during redirects can be
            // gathered.
            client.newBuilder()
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
                .newCall(req)
                .execute()
                .use { resp ->
                    val setCookies = ArrayList<String>()
                    // Redirects are followed, so Set-Cookie headers from the earlier hops live
                    // only on priorResponse; walking the chain collects cookies from every hop,
                    // each hop's put before the later ones, so the list runs oldest first.
                    var current: Response? = resp
                    while (current != null) {
                        setCookies.addAll(0, current.headers.values("Set-Cookie"))
                        current = current.priorResponse
                    }
                    setCookieListToCookieHeader(setCookies)
                }
        }.onFailure { t ->
            sout("InfoRequests: failed to fetch homepage cookies: ${t.message}")
        }.getOrNull()

        // Only non-blank results are cached. On failure the old cached value stays in place and
        // null is returned.
        if (!fetched.isNullOrBlank()) {
            synchronized(cookieLock) { cachedCookieHeader = fetched }
            return@withContext fetched
        }
        sout("InfoRequests: homepage cookie fetch returned empty cookies")
        null
    }

    /**
     * Keeps just the name=value part of each Set-Cookie line and drops attributes such as Path or
     * HttpOnly. ["a=1; Path=/", "b=2; HttpOnly", "a=3"] gives "a=3; b=2".
     */
    private fun setCookieListToCookieHeader(setCookies: List<String>): String? {
        if (setCookies.isEmpty()) return null
        // Insertion order is kept, and a name seen twice keeps its first position but takes the
        // value of its last occurrence in setCookies, which comes from the latest response in
        // the chain.
        val parts = LinkedHashMap<String, String>()
        for (raw in setCookies) {
            val first = raw.substringBefore(';').trim()
            val eq = first.indexOf('=')
            // Skips entries with no '=' (index -1) or an empty name such as "=x" (index 0).
            if (eq <= 0) continue
            val name = first.substring(0, eq).trim()
            val value = first.substring(eq + 1).trim()
            if (name.isNotBlank()) parts[name] = value
        }
        // Null when no entry parsed, which the caller treats the same as an empty cookie fetch.
        if (parts.isEmpty()) return null
        return parts.entries.joinToString("; ") { (k, v) -> "$k=$v" }
    }
}

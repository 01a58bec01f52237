/*
 * Bridges OkHttp's cookie handling and AuthCookieStore for pinterest.com and its subdomains only.
 * Requests read the store's current map, and responses write their unexpired cookies back through
 * a coroutine.
 */
package io.norlero.pinboarddownloader.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** pinterest.com and its subdomains. */
fun isPinterestHost(host: String): Boolean = host == "pinterest.com" || host.endsWith(".pinterest.com")

/**
 * Serves the stored cookies to Pinterest's hosts only, and saves what they set through the store.
 */
class AuthCookieJar(
    private val store: AuthCookieStore,
    private val scope: CoroutineScope
) : CookieJar {

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        if (!isPinterestHost(url.host)) return emptyList()
        return store.flow.value.mapNotNull { (name, value) ->
            runCatching { Cookie.Builder().name(name).value(value).domain(url.host).path("/").build() }.getOrNull()
        }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (!isPinterestHost(url.host)) return
        val now = System.currentTimeMillis()
        // Cookies that have already expired are dropped, and when a name repeats the last value
        // wins.
        val live = cookies.filter { it.expiresAt > now }.associate { it.name to it.value }
        // The save is launched on scope, so the response is not held up by the store.
        if (live.isNotEmpty()) scope.launch { store.saveCookies(live) }
    }
}

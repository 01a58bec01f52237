/*
 * Checks that AuthCookieJar sends the cookies saved in SharedPreferencesAuthCookieStore to
 * Pinterest requests and to no other host. The store is filled first, then the jar is built on it
 * and queried for two URLs.
 */
package io.norlero.pinboarddownloader.auth

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class AuthCookieJarTest {
    @Test
    fun storedCookiesGoToPinterestOnly() = runBlocking {
        val store = SharedPreferencesAuthCookieStore(ApplicationProvider.getApplicationContext(), Gson())
        store.saveCookies(mapOf("csrftoken" to "t1", "_pinterest_sess" to "s1"))
        // Dispatchers.Unconfined runs any coroutine the jar launches on the calling thread until
        // its first suspension, so no other thread is involved.
        val jar = AuthCookieJar(store, CoroutineScope(Dispatchers.Unconfined))

        val sent = jar.loadForRequest("https://www.pinterest.com/resource/BoardResource/get/".toHttpUrl())
        assertEquals(mapOf("csrftoken" to "t1", "_pinterest_sess" to "s1"), sent.associate { it.name to it.value })
        assertEquals(emptyList<Any>(), jar.loadForRequest("https://www.notpinterest.com/".toHttpUrl()))
    }
}

/*
 * Sends a short pin.it link to a MockWebServer that answers with two redirects and then a page.
 * The test checks that Tools.resolvePinItIfNeeded follows both redirects to the final
 * pinterest.com URL, sends the given User-Agent, and makes exactly three requests.
 */
package io.norlero.pinboarddownloader.pinterest.utils

import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test

class ResolvePinItTest {
    @Test
    fun pinItLinkResolvesThroughRedirects() = runBlocking {
        MockWebServer().use { server ->
            val port = server.port
            server.enqueue(MockResponse().setResponseCode(301).setHeader("Location", "/aB3xY/next"))
            // This redirect is absolute and points to another host name. It still reaches this
            // server on the same port because of the client's DNS, so it is answered by the third
            // enqueued response.
            server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "http://www.pinterest.com:$port/pin/42/"))
            server.enqueue(MockResponse().setBody("<html></html>"))
            // Every host name reaches the local server.
            val client = OkHttpClient.Builder().dns(object : Dns {
                override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress())
            }).build()

            val resolved = Tools.resolvePinItIfNeeded("http://pin.it:$port/aB3xY", client, "test-agent")

            assertEquals("http://www.pinterest.com:$port/pin/42/", resolved)
            assertEquals("test-agent", server.takeRequest().getHeader("User-Agent"))
            assertEquals(3, server.requestCount)
        }
    }
}

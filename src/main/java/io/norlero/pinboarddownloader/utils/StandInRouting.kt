package io.norlero.pinboarddownloader.utils

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The setting that sends requests for the hosts the app names (Pinterest, pin.it, *.pinimg.com, 1.1.1.1,
 * timeapi.io) to a stand-in: -Dpinboard.standin=http://127.0.0.1:PORT. https://<host>/<path>?<query> goes
 * to <stand-in>/_host/<host>/<path>?<query>; the answer's request URL and a redirect's Location are turned
 * back into the host's own URL. Unset, requests go out unchanged. Read on every request.
 */
object StandInRouting : Interceptor {
    const val PROPERTY = "pinboard.standin"

    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val base = System.getProperty(PROPERTY)?.toHttpUrlOrNull()
        if (base == null || !routed(req.url.host)) return chain.proceed(req)
        val to = base.newBuilder().encodedPath("/_host/${req.url.host}${req.url.encodedPath}")
            .encodedQuery(req.url.encodedQuery).build()
        val resp = chain.proceed(req.newBuilder().url(to).build())
        val out = resp.newBuilder().request(resp.request.newBuilder().url(back(base, resp.request.url) ?: req.url).build())
        resp.header("Location")?.let { resp.request.url.resolve(it) }?.let { back(base, it) }
            ?.let { out.header("Location", it.toString()) }
        return out.build()
    }

    private fun routed(host: String) = host == "pin.it" || host.endsWith(".pin.it") || "pinterest" in host.split('.') ||
        host == "pinimg.com" || host.endsWith(".pinimg.com") || host == "1.1.1.1" || host == "timeapi.io"

    /** <stand-in>/_host/<host>/<path>?<query> back to https://<host>/<path>?<query>; null for any other URL. */
    private fun back(base: HttpUrl, url: HttpUrl): HttpUrl? {
        if (url.host != base.host || url.port != base.port || !url.encodedPath.startsWith("/_host/")) return null
        val rest = url.encodedPath.removePrefix("/_host/")
        return "https://${rest.substringBefore('/')}/${rest.substringAfter('/', "")}".toHttpUrlOrNull()
            ?.newBuilder()?.encodedQuery(url.encodedQuery)?.build()
    }
}

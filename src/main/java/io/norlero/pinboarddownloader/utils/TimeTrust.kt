/*
 * Keeps a network-derived wall-clock time and serves it as the current time and as a UTC day key.
 * awaitTimeAcquired fetches a timestamp from the Cloudflare trace endpoint, falling back to
 * timeapi.io, and retries every 5 seconds until one succeeds. A success stores the server
 * milliseconds together with the elapsedRealtime of that moment. trustedNowMs advances that sample
 * by monotonic time, and before any sample it returns the device clock.
 */
package io.norlero.pinboarddownloader.utils

import android.os.SystemClock
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request

object TimeTrust {

    private const val CLOUDFLARE_URL = "https://1.1.1.1/cdn-cgi/trace"
    private const val TIMEAPI_URL = "https://timeapi.io/api/time/current/zone?timeZone=UTC"
    private const val RETRY_MS = 5_000L

    /**
     * Null until a fetch succeeds; hasServerTime, awaitTimeAcquired and trustedNowMs all branch on
     * it.
     */
    @Volatile private var serverMs: Long? = null
    @Volatile private var elapsedRealtimeAtSample: Long = 0L

    val awaitingNetwork = MutableStateFlow(false)

    private val tightClient: OkHttpClient by lazy { buildClient(connectS = 3, readS = 4) }
    private val relaxedClient: OkHttpClient by lazy { buildClient(connectS = 10, readS = 10) }

    private fun buildClient(connectS: Long, readS: Long): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(connectS, TimeUnit.SECONDS)
            .readTimeout(readS, TimeUnit.SECONDS)
            .cookieJar(CookieJar.NO_COOKIES)
            .dns(Ipv4FirstDns())
            .addInterceptor(StandInRouting)
            .build()

    /**
     * A non-success status, a missing body, a parse returning null or any thrown exception all
     * yield null, which lets callers chain sources with ?:.
     */
    private fun fetch(client: OkHttpClient, url: String, parse: (String) -> Long?): Long? = try {
        client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body?.string() ?: return null
            parse(body)
        }
    } catch (_: Exception) { null }

    private fun fetchCloudflare(client: OkHttpClient): Long? = fetch(client, CLOUDFLARE_URL) { body ->
        Regex("""(?m)^ts=([0-9]+(?:\.[0-9]+)?)$""").find(body)?.groupValues?.get(1)?.toDouble()?.let { (it * 1000.0).toLong() }
    }

    private fun fetchTimeApi(client: OkHttpClient): Long? = fetch(client, TIMEAPI_URL) { body ->
        Regex(""""dateTime"\s*:\s*"([^"]+)"""").find(body)?.groupValues?.get(1)?.let { raw ->
            try {
                // The captured text carries no offset, so it is parsed as a local date-time and
                // pinned to UTC.
                LocalDateTime.parse(raw).toInstant(ZoneOffset.UTC).toEpochMilli()
            } catch (_: Exception) { null }
        }
    }

    // The first attempt uses short timeouts, later attempts the relaxed client.
    private fun fetchAndApply(attempt: Int): Boolean {
        val client = if (attempt == 0) tightClient else relaxedClient
        // timeapi.io is queried only when Cloudflare yields null, and both use the same client.
        val ms = fetchCloudflare(client) ?: fetchTimeApi(client) ?: return false
        serverMs = ms
        elapsedRealtimeAtSample = SystemClock.elapsedRealtime()
        return true
    }

    // Retries until a server time has been obtained, flagging awaitingNetwork while it fails.
    suspend fun awaitTimeAcquired(): Long {
        if (serverMs != null) return trustedNowMs()
        var attempt = 0
        while (!withContext(Dispatchers.IO) { fetchAndApply(attempt) }) {
            // Set only after a failed attempt, so a first-try success never raises the flag.
            awaitingNetwork.value = true
            delay(RETRY_MS)
            attempt++
        }
        awaitingNetwork.value = false
        return trustedNowMs()
    }

    fun hasServerTime(): Boolean = serverMs != null

    // Server time advanced by the monotonic clock since sampling; falls back to the device clock.
    fun trustedNowMs(): Long = serverMs?.let {
        // Example: serverMs 1_000_000, sampled at elapsed 500, read at elapsed 2_500 gives
        // 1_002_000; a negative difference adds 0.
        it + (SystemClock.elapsedRealtime() - elapsedRealtimeAtSample).coerceAtLeast(0)
    } ?: System.currentTimeMillis()

    private val utcDayFormat = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread formats with its own instance.
     */
    fun todayUtcKey(): String = utcDayFormat.get()!!.format(Date(trustedNowMs()))
}

/*
 * Both paths run on the IO dispatcher. An unparseable or non-pin.it link comes back unchanged.
 * Otherwise the walk stops at the current URL on a failed request, a non-redirect response, a
 * blank Location header or a URL already visited.
 */
package io.norlero.pinboarddownloader.pinterest.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

// Follows pin.it short-link redirects one hop at a time and returns the last URL reached.
suspend fun resolvePinItFinalUrl(
  url: String,
  client: OkHttpClient,
  userAgent: String,
  maxHops: Int = 5
): String = withContext(Dispatchers.IO) {
  var current = url.toHttpUrlOrNull() ?: return@withContext url
  val host = current.host.lowercase()
  if (host != "pin.it" && !host.endsWith(".pin.it")) return@withContext url

  // A copy of the client with redirects turned off lets each Location header be read and checked
  // before the next hop is taken.
  val noFollow = client.newBuilder()
    .followRedirects(false)
    .followSslRedirects(false)
    .build()

  // This holds every URL visited, so a loop such as A to B to A stops at B instead of using up the
  // remaining hops.
  val seen = linkedSetOf<String>(current.toString())
  repeat(maxHops) {
    val next = runCatching {
      val req = Request.Builder()
        .url(current)
        .header("User-Agent", userAgent)
        .get()
        .build()
      noFollow.newCall(req).execute().use { resp ->
        if (!resp.isRedirect) return@use null
        val loc = resp.header("Location")?.trim().orEmpty()
        if (loc.isBlank()) return@use null
        // A relative Location such as "/pin/x" resolves against the current URL; a null result
        // from resolve ends the walk like a failure.
        current.resolve(loc)
      }
    }.getOrNull() ?: return@withContext current.toString()

    val nextStr = next.toString()
    if (!seen.add(nextStr)) return@withContext current.toString()
    current = next
  }
  current.toString()
}

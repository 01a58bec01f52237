/*
 * Polls a WebView until a caller-supplied probe succeeds, a redirect is detected or a time budget
 * runs out. On each pass, settle waits on the execution gate, reads the current URL and keeps the
 * last http or https one. It asks redirectReasonForUrl about each new URL and then runs the probe
 * against it. ProbeResult tells the loop whether to return, throw or retry, and Result reports the
 * URL, value, attempt count and timeout.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.helpers

import android.os.SystemClock
import com.google.gson.JsonParser
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.webviewengine.WebViewEngineController
import kotlinx.coroutines.delay

internal object NavigationSettler {
  sealed interface ProbeResult<out T> {
    data class Success<T>(
      val value: T,
    ) : ProbeResult<T>

    data object NotReady : ProbeResult<Nothing>

    data class Retryable(
      val error: Throwable? = null,
    ) : ProbeResult<Nothing>

    data class Fatal(
      val error: Throwable,
    ) : ProbeResult<Nothing>
  }

  data class Result<T>(
    val finalUrl: String,
    val value: T?,
    val attempts: Int,
    val timedOut: Boolean,
  )

  class RedirectDetectedException(
    val finalUrl: String,
    val reason: String,
  ) : IllegalStateException("Redirected ($reason).")

  private fun decodeJsonString(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    val trimmed = raw.trim()
    if (trimmed == "null") return null

    return runCatching {
      JsonParser.parseString(trimmed).asString
    }.getOrNull()
  }

  private suspend fun readLocationHref(controller: WebViewEngineController): String? =
    runCatching { controller.automation.executeJs("location.href") as? String }
      .getOrNull()
      ?.let(::decodeJsonString)
      ?.trim()

  private fun isValidHttpUrl(value: String): Boolean {
    val trimmed = value.trim()
    return trimmed.startsWith("https://", ignoreCase = true) ||
      trimmed.startsWith("http://", ignoreCase = true)
  }

  suspend fun <T> settle(
    controller: WebViewEngineController,
    gate: ExecutionGate,
    timeoutMs: Long = 20_000L,
    delayMs: Long = 2_000L,
    readUrl: suspend () -> String? = {
      readLocationHref(controller) ?: controller.automation.currentUrl()
    },
    redirectReasonForUrl: (String) -> String?,
    probe: suspend (String) -> ProbeResult<T>,
  ): Result<T> {
    val startedAt = SystemClock.elapsedRealtime()
    var attempts = 0
    var lastUrl = ""
    var checkedUrl: String? = null
    var lastReason: String? = null

    // The timeout is checked only at the top of the loop, so a slow probe or the final delay can
    // run past timeoutMs.
    while (SystemClock.elapsedRealtime() - startedAt <= timeoutMs) {
      gate.awaitCanRun(true)
      attempts++

      val currentUrl = readUrl()?.trim().orEmpty()
      if (currentUrl.isNotBlank() && isValidHttpUrl(currentUrl)) {
        lastUrl = currentUrl
      }

      // The redirect reason is computed only when the URL changes, but a cached non-null reason
      // throws on every pass.
      if (lastUrl.isNotBlank() && isValidHttpUrl(lastUrl)) {
        if (lastUrl != checkedUrl) {
          checkedUrl = lastUrl
          lastReason = redirectReasonForUrl(lastUrl)
        }

        lastReason?.let { reason ->
          throw RedirectDetectedException(finalUrl = lastUrl, reason = reason)
        }
      }

      // The probe receives an empty string until a valid URL has been seen; exceptions it throws
      // become Retryable, so only an explicit Fatal ends the loop with an error.
      val probeResult =
        runCatching { probe(lastUrl) }
          .getOrElse { throwable ->
            ProbeResult.Retryable(error = throwable)
          }

      when (probeResult) {
        is ProbeResult.Success -> {
          return Result(
            finalUrl = lastUrl,
            value = probeResult.value,
            attempts = attempts,
            timedOut = false,
          )
        }

        is ProbeResult.Fatal -> throw probeResult.error

        is ProbeResult.NotReady,
        is ProbeResult.Retryable,
        -> Unit
      }

      // Poll faster while no usable URL has been seen yet.
      val waitMs =
        if (lastUrl.isBlank()) {
          (delayMs / 3).coerceAtLeast(200L)
        } else {
          delayMs
        }
      // With the default 2000 ms the wait is 666 ms until a URL is seen; a delayMs of 300 is
      // raised to the 200 ms floor.
      delay(waitMs)
    }

    // Timing out returns normally with a null value and the last valid URL, which may be empty.
    return Result(
      finalUrl = lastUrl,
      value = null,
      attempts = attempts,
      timedOut = true,
    )
  }
}

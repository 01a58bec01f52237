package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.RetryableStepException
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.NavigationUtils
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

class HarvestSectionPinsStep(
    private val controller: WebViewEngineController,
    private val gate: ExecutionGate,
) {

    // Parses the SSR findings of the current page; later attempts reload the url first.
    // Timeouts count as a failed attempt, other cancellations are rethrown.
    private suspend fun parseHtmlFindingsWithReloadRetry(
        url: String,
        retries: Int = 1,
    ): HtmlSSRFindings {
        var lastError: Throwable? = null
        // With the default retries = 1 this gives 2 attempts. A zero or negative value still gives
        // exactly one.
        val attempts = (retries + 1).coerceAtLeast(1)
        for (attempt in 1..attempts) {
            gate.awaitCanRun(true)
            if (attempt > 1) {
                sout("HarvestSectionPinsStep: SSR parse failed; reloading once (attempt $attempt/$attempts)")
                NavigationUtils.loadAndWaitStableWithRetry(
                    controller,
                    gate,
                    url,
                    0,
                    logTag = "HarvestSectionPinsStep",
                )
            }
            try {
                val findings = Tools.parseHtmlFindings(controller = controller)
                if (findings == null) {
                    sout("HarvestSectionPinsStep: SSR parse returned null (attempt $attempt/$attempts)")
                    // A null result uses up the attempt without recording an error.
                    continue
                }
                return findings
            } catch (ce: CancellationException) {
                // TimeoutCancellationException is itself a CancellationException, so it has to be
                // singled out here. Any other cancellation is rethrown so coroutine cancellation
                // still propagates instead of being swallowed by the Throwable catch below.
                if (ce !is TimeoutCancellationException) throw ce
                sout("HarvestSectionPinsStep: SSR parse threw (attempt $attempt/$attempts): ${ce.message}")
                lastError = ce
            } catch (t: Throwable) {
                sout("HarvestSectionPinsStep: SSR parse threw (attempt $attempt/$attempts): ${t.message}")
                lastError = t
            }
        }
        // If every attempt returned null, lastError stays null and the message ends in "(null)".
        throw RetryableStepException("Failed to parse page (SSR); please retry. (${lastError?.message})", lastError)
    }

    // --- helpers ---
    // Formats a map entry as "key xvalue".
    private val Map.Entry<*, *>.entryLabel: CharSequence get() = "$key x$value"
}

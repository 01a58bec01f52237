/*
 * Opens a Pinterest link in the WebView, inspects the loaded page, and reports its page type, info
 * entity, SSR findings, title and base path suggestion. run trims, absolutizes and validates the
 * input, resolves it through resolvePinItIfNeeded with the replay HTTP client, and then makes up
 * to maxAttempts navigation attempts. Each attempt loads the page, settles it while probing an
 * info entity, parses SSR findings and classifies the page, with OpenAndInspectStepInternals doing
 * the parsing and building. A HomeErrorException ends the loop at once. Stale pages, missing SSR
 * data, a missing board entity and unstable pages are recorded and retried instead.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.CoreEntity
import io.norlero.pinboarddownloader.data_models.PAGE_TYPE
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.contracts.OpenAndInspectResults
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.RetryableStepException
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.NavigationSettler
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.NavigationUtils
import io.norlero.pinboarddownloader.pinterest.other.AppError
import io.norlero.pinboarddownloader.pinterest.other.HomeErrorException
import io.norlero.pinboarddownloader.pinterest.other.HomeRetryableOpenFailureKind
import io.norlero.pinboarddownloader.pinterest.utils.PathDecider
import io.norlero.pinboarddownloader.pinterest.utils.ReplayHttp
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Holds no state between calls except the shared internals, so one instance can run several URLs
 * one after another.
 */
class OpenAndInspectStep(
    private val controller: WebViewEngineController,
    private val gate: ExecutionGate,
    private val replayHttp: ReplayHttp,
    private val userAgent: String
) {

    /**
     * Gets the same controller, gate and HTTP replay client, so probing and HTML parsing act on
     * the page this step has just loaded.
     */
    private val internals = OpenAndInspectStepInternals(
        controller = controller,
        gate = gate,
        replayHttp = replayHttp
    )

    /**
     * maxAttempts is raised to at least 1. onNavigationStart runs before every load, retries
     * included, so a caller may see it more than once.
     */
    suspend fun run(
        inputUrl: String,
        maxAttempts: Int = 2,
        onNavigationStart: (() -> Unit)? = null
    ): OpenAndInspectResults {
        gate.awaitCanRun(requiresForeground = true)

        val startTrim = inputUrl.trim()
        // Paths that start with a slash, such as "/pin/123/", are made absolute before validation
        // so the URL check sees a full URL.
        val startAbsolute = if (startTrim.startsWith("/")) {
            Tools.absolutizePinterestUrl(startTrim)
        } else {
            startTrim
        }
        sout("OpenAndInspectStep: start url='${startAbsolute.take(120)}'")

        // A rejected input URL fails at once with the validator's reason, or with
        // UnexpectedOpenFailure when no reason is given.
        val (startOk, startReason) = Tools.validateUrl(startAbsolute)
        if (!startOk) {
            throw HomeErrorException(startReason ?: AppError.Home.UnexpectedOpenFailure)
        }

        val absolute = Tools.absolutizePinterestUrl(startAbsolute)
        // resolved stays null unless resolving changed the URL, so error reports carry a resolved
        // URL only when a redirect really happened.
        val resolvedRaw = Tools.resolvePinItIfNeeded(absolute, replayHttp.client, userAgent)
        // Only remember the resolved URL when resolving actually changed it
        val resolved = resolvedRaw.let {
            if (it == absolute) null else it
        }
        sout("OpenAndInspectStep: resolved url ok")
        // A resolved URL that fails validation is reported as private or unavailable, not as a bad
        // input. The reason name goes into the message, with "ValidationFailed" when the validator
        // gives none.
        val (resolvedOk, resolvedReason) = Tools.validateUrl(resolvedRaw)
        if (!resolvedOk) {
            val redirectedReason = resolvedReason?.reason?.name ?: "ValidationFailed"
            throw HomeErrorException(
                AppError.Home.PrivateOrUnavailable(
                    inputUrl = startTrim,
                    resolvedUrl = resolved,
                    finalUrl = resolvedRaw,
                    redirectReason = "Redirected to generic page ($redirectedReason)"
                )
            )
        }
        // Only this converted URL is loaded. It also serves as the fallback final URL and the
        // reference for the stale check.
        val navigationUrl = Tools.convert_url_if_needed(resolvedRaw)

        // Images and videos stay blocked after this method returns, because nothing here turns
        // blocking back off.
        controller.core.setMediaBlocking(blockImages = true, blockVideos = true)

        var lastError: Throwable? = null
        // For example, maxAttempts of 0 or -3 still gives one attempt.
        val tries = maxAttempts.coerceAtLeast(1)

        for (attempt in 1..tries) {
            // The gate is checked again on every attempt, because a retry can begin after the app
            // has left the foreground.
            gate.awaitCanRun(requiresForeground = true)
            sout("OpenAndInspectStep: attempt ${attempt}/${tries}")
            try {
                // The URL from before navigation is read for the stale check. If reading it fails,
                // the value is null instead of failing the attempt.
                val before = runCatching { controller.automation.currentUrl() }.getOrNull()
                onNavigationStart?.invoke()
                // This inner retry count is separate from the outer attempts, so each outer
                // attempt may load the URL twice.
                NavigationUtils.loadAndWaitStableWithRetry(
                    controller = controller,
                    gate = gate,
                    url = navigationUrl,
                    retries = 1,
                    logTag = "OpenAndInspectStep"
                )

                // A redirect found while settling becomes PrivateOrUnavailable with the URL where
                // it was detected. Being a HomeErrorException, it leaves the loop without
                // retrying.
                val settleResult = try {
                    NavigationSettler.settle<CoreEntity>(
                        controller = controller,
                        gate = gate,
                        redirectReasonForUrl = { url -> Tools.detectRedirectReason(url) },
                        probe = { url -> internals.probeInfoEntity(url) }
                    )
                } catch (e: NavigationSettler.RedirectDetectedException) {
                    throw HomeErrorException(
                        AppError.Home.PrivateOrUnavailable(
                            inputUrl = startTrim,
                            resolvedUrl = resolved,
                            finalUrl = e.finalUrl,
                            redirectReason = e.reason
                        ),
                        cause = e
                    )
                }

                val after = controller.automation.currentUrl()
                // Picks among the URL followed while settling, the WebView's current URL and
                // navigationUrl as the last resort.
                val finalUrl = NavigationUtils.chooseBestFinalUrl(
                    followedFinal = settleResult.finalUrl,
                    currentUrl = after,
                    fallback = navigationUrl
                )
                // The query and fragment are stripped from the logged URL, and it is cut to 180
                // characters.
                sout(
                    "OpenAndInspectStep: settled finalUrl='${finalUrl.substringBefore('?').substringBefore('#').take(180)}' attempts=${settleResult.attempts} timeout=${settleResult.timedOut}"
                )

                // The WebView may still show the previous page; retry the navigation in that case
                if (NavigationUtils.isClearlyStaleAfterNavigation(before, finalUrl, navigationUrl)) {
                    sout("OpenAndInspectStep: stale page detected; retrying attempt $attempt/$tries")
                    lastError = HomeErrorException(
                        AppError.Home.RetryableOpenFailure(HomeRetryableOpenFailureKind.STALE_NAVIGATION)
                    )
                    continue
                }
                // SSR data is parsed once per attempt. A null result only marks the attempt as
                // failed, so the next attempt reloads the page.
                val findings = internals.parseHtmlFindingsOnce()
                if (findings == null) {
                    sout("OpenAndInspectStep: SSR parse returned null (attempt $attempt/$tries)")
                    lastError = HomeErrorException(
                        AppError.Home.RetryableOpenFailure(HomeRetryableOpenFailureKind.SSR_PARSE_FAILED)
                    )
                    continue
                }

                // The redirect check runs again on the chosen final URL, because settling may not
                // have seen the last redirect.
                val redirectReason = Tools.detectRedirectReason(finalUrl)
                if (redirectReason != null) {
                    sout("OpenAndInspectStep: redirected (${redirectReason})")
                    throw HomeErrorException(
                        AppError.Home.PrivateOrUnavailable(
                            inputUrl = startTrim,
                            resolvedUrl = resolved,
                            finalUrl = finalUrl,
                            redirectReason = redirectReason
                        )
                    )
                }

                sout(
                    "OpenAndInspectStep: ssr sections=${findings.sections.size} pins=${findings.pins.size} boards=${findings.boards.size} users=${findings.users.size}"
                )

                val pageTypeDecision = Tools.decidePageType(finalUrl, findings.initialHandlerId)
                // The link is rejected only when the URL gives UNKNOWN and the handler is null or
                // UNKNOWN. If the URL gives UNKNOWN but the handler gives BOARD, the decided type
                // is used.
                if (pageTypeDecision.fromUrl == PAGE_TYPE.UNKNOWN) {
                    if (pageTypeDecision.fromHandler == null || pageTypeDecision.fromHandler == PAGE_TYPE.UNKNOWN) {
                        throw HomeErrorException(AppError.Home.UnsupportedLink)
                    }
                }
                val pageType = pageTypeDecision.decided
                sout("OpenAndInspectStep: pageType=$pageType")

                val infoEntity = internals.buildInfoEntity(pageType, finalUrl, findings, settleResult.value)
                // A board page whose entity is not a Board is treated as transient and retried,
                // not returned half-built.
                if (pageType == PAGE_TYPE.BOARD && infoEntity !is Board) {
                    sout("OpenAndInspectStep: no board info entity (attempt $attempt/$tries)")
                    lastError = HomeErrorException(
                        AppError.Home.RetryableOpenFailure(HomeRetryableOpenFailureKind.TRANSIENT_OPEN_FAILURE)
                    )
                    continue
                }

                // Boards take their path from the Board entity, falling back to "board". Every
                // other type goes through the internals.
                val basePathSuggestion = when (pageType) {
                    PAGE_TYPE.BOARD -> PathDecider.basePathForBoard(infoEntity as? Board, fallbackName = "board")
                    else -> internals.buildBasePathSuggestion(pageType, finalUrl, infoEntity, findings)
                }
                val pendingTitle = internals.buildTitle(pageType, finalUrl, infoEntity, findings)
                sout(
                    "OpenAndInspectStep: title='${pendingTitle?.take(80) ?: "?"}' basePathSuggestion='$basePathSuggestion'"
                )

                return OpenAndInspectResults(
                    finalUrl = finalUrl,
                    pageType = pageType,
                    infoEntity = infoEntity,
                    ssrFindings = findings,
                    title = pendingTitle,
                    basePathSuggestion = basePathSuggestion
                )
            } catch (e: HomeErrorException) {
                // Rethrown before the broader catches, so final errors such as an unsupported link
                // or a private page are never retried.
                throw e
            } catch (e: RetryableStepException) {
                // A retryable step failure is wrapped as PAGE_NOT_STABLE with the original
                // exception kept as the cause.
                lastError = HomeErrorException(
                    AppError.Home.RetryableOpenFailure(HomeRetryableOpenFailureKind.PAGE_NOT_STABLE),
                    cause = e
                )
                sout("OpenAndInspectStep: attempt ${attempt} failed: ${e.message}")
            } catch (e: Throwable) {
                // Coroutine cancellation is passed on, but a timeout is counted as an ordinary
                // failed attempt.
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                sout("OpenAndInspectStep: attempt ${attempt} failed: ${e.message}")
                lastError = e
            }
        }

        // After the last attempt, a recorded HomeErrorException is thrown as it is. Any other
        // recorded throwable is rethrown unwrapped, and when nothing was recorded the result is
        // UnexpectedOpenFailure.
        throw lastError as? HomeErrorException
            ?: run {
                if (lastError == null) HomeErrorException(AppError.Home.UnexpectedOpenFailure)
                else throw lastError
            }
    }

}

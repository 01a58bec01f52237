/*
 * Pages through a template-driven feed, handing every parsed entity to a caller callback and
 * totalling how many it accepts. runSingleWorker sends the initial request, then follows bookmark
 * tokens taken from each response until the feed ends, a bookmark repeats, shouldStop returns
 * true, or a page runs out of retries. fetchPageWithRetries handles one page. It waits on the
 * ExecutionGate before every attempt, reports failed attempts to it, and retries with a newly
 * picked page size. runConcurrentWorkers starts several independent single workers over the same
 * spec and args and adds up their results.
 */
package io.norlero.pinboarddownloader.pinterest.templates

import io.norlero.pinboarddownloader.data_models.CoreEntity
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.RetryableStepException
import io.norlero.pinboarddownloader.utils.sout
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.supervisorScope

/**
 * Holds only the gate and user agent; each worker run creates its own TemplateSession, so separate
 * runs share no paging state beyond what their callbacks share.
 */
class TemplateFeedRunner(
    private val gate: ExecutionGate,
    private val userAgent: String
) {
    /**
     * Totals for one worker: pagesFetched counts responses received, including unsuccessful ones,
     * and hadUsefulProgress becomes true once any parsed page held at least one entity, whether or
     * not the callback accepted it.
     */
    data class RunResult(
        val acceptedCount: Int,
        val pagesFetched: Int,
        val hadUsefulProgress: Boolean
    )

    /**
     * Sums of the per-worker totals; a worker that threw adds nothing to the counts and is counted
     * in failedWorkers instead.
     */
    data class MultiWorkerRunResult(
        val acceptedCount: Int,
        val pagesFetched: Int,
        val hadUsefulProgress: Boolean,
        val workerCount: Int,
        val failedWorkers: Int
    )

    private val pageSizes = listOf(20, 25, 30, 35, 50)

    /**
     * Returns one of three outcomes: a bookmark to continue with, terminal for the end of the feed
     * or a stop request, or exhaustedFailure for giving up. A thrown request, an unsuccessful or
     * blank response and a response without a bookmark each add one to failureStreak.
     */
    private suspend fun <A> fetchPageWithRetries(
        spec: TemplateFeedSpec<A>,
        buildRequest: (Int) -> TemplateRequestData,
        session: TemplateSession,
        onEntityAccepted: suspend (CoreEntity) -> Boolean,
        shouldStop: () -> Boolean
    ): PageAttemptResult {
        var failureStreak = 0
        var acceptedCount = 0
        var entityCount = 0
        var pagesFetched = 0
        /**
         * Remembers the previous attempt's page size so pickPageSize can avoid it on the next
         * attempt.
         */
        var lastFilteredPageSize: Int? = null

        // Up to three failed attempts per page; each retry uses a different page size.
        while (failureStreak < 3) {
            // A stop request ends the page as terminal with no bookmark, so the caller treats it
            // like the end of the feed rather than as a failure.
            if (shouldStop()) {
                return PageAttemptResult(
                    acceptedCount = acceptedCount,
                    entityCount = entityCount,
                    nextBookmark = null,
                    terminal = true,
                    pagesFetchedIncrement = pagesFetched,
                    exhaustedFailure = false
                )
            }
            // Awaited before every attempt, retries included.
            gate.awaitCanRun(false, true)

            val pageSize = pickPageSize(lastFilteredPageSize)
            lastFilteredPageSize = pageSize
            val responseResult = runCatching {
                session.execute(buildRequest(pageSize), spec.pwsHandler)
            }
            // Reporting is wrapped in runCatching so that an error while reporting cannot break
            // the retry loop. On the third failure, exhaustedFailure is set only if no earlier
            // attempt parsed any entities.
            if (responseResult.isFailure) {
                failureStreak++
                runCatching { gate.reportSuspectedNetworkIssue() }
                if (failureStreak < 3) {
                    delay(400)
                    continue
                }
                return PageAttemptResult(
                    acceptedCount = acceptedCount,
                    entityCount = entityCount,
                    nextBookmark = null,
                    terminal = false,
                    pagesFetchedIncrement = pagesFetched,
                    exhaustedFailure = entityCount == 0
                )
            }
            // A successful call that yields null is retried at once, with no delay and without
            // changing failureStreak or pagesFetched.
            val response = responseResult.getOrNull() ?: continue
            // Counted as soon as a response arrives, before its status is checked.
            pagesFetched++

            if (!response.isSuccessful || response.body.isNullOrBlank()) {
                // An unsuccessful response or a blank body is handled like a thrown request: a 400
                // ms pause and a retry, and the same result once the third failure is reached.
                failureStreak++
                runCatching { gate.reportSuspectedNetworkIssue() }
                if (failureStreak < 3) {
                    delay(400)
                    continue
                }
                return PageAttemptResult(
                    acceptedCount = acceptedCount,
                    entityCount = entityCount,
                    nextBookmark = null,
                    terminal = false,
                    pagesFetchedIncrement = pagesFetched,
                    exhaustedFailure = entityCount == 0
                )
            }

            // Entities are handed to the callback before the bookmark is examined, so a page whose
            // bookmark is missing still delivers its entities before being retried.
            val parsed = TemplateParsing.parseEntities(response.body, spec)
            val pageEntityCount = parsed.entities.size
            var accepted = 0
            for (entity in parsed.entities) {
                if (onEntityAccepted(entity)) accepted++
            }
            // The entity count is the last attempt's; accepted counts add up, since a retry
            // rejects the entities that an earlier attempt accepted.
            entityCount = pageEntityCount
            acceptedCount += accepted

            val bookmarkState = TemplateParsing.extractBookmark(response.body, spec.bookmarkPath)
            when (bookmarkState) {
                is TemplateBookmarkState.Continue -> {
                    // The token becomes the next request's bookmark in runSingleWorker.
                    return PageAttemptResult(
                        acceptedCount = acceptedCount,
                        entityCount = pageEntityCount,
                        nextBookmark = bookmarkState.token,
                        terminal = false,
                        pagesFetchedIncrement = pagesFetched,
                        exhaustedFailure = false
                    )
                }
                is TemplateBookmarkState.TerminalBlank,
                is TemplateBookmarkState.TerminalEnd -> {
                    // Both terminal states end paging normally, with no failure.
                    return PageAttemptResult(
                        acceptedCount = acceptedCount,
                        entityCount = pageEntityCount,
                        nextBookmark = null,
                        terminal = true,
                        pagesFetchedIncrement = pagesFetched,
                        exhaustedFailure = false
                    )
                }
                TemplateBookmarkState.Missing -> {
                    // A missing bookmark counts toward failureStreak but, unlike request failures,
                    // is not reported to the gate.
                    failureStreak++
                    if (failureStreak >= 3) {
                        // Decided by the last parsed page: 12 entities gives terminal = true and
                        // exhaustedFailure = false, so paging ends quietly; 0 entities gives
                        // terminal = false and exhaustedFailure = true.
                        return PageAttemptResult(
                            acceptedCount = acceptedCount,
                            entityCount = pageEntityCount,
                            nextBookmark = null,
                            terminal = pageEntityCount > 0,
                            pagesFetchedIncrement = pagesFetched,
                            exhaustedFailure = pageEntityCount == 0
                        )
                    }
                    delay(400)
                }
            }
        }

        /**
         * Decided the same way as the missing-bookmark case, from the last parsed page's entity
         * count.
         */
        return PageAttemptResult(
            acceptedCount = acceptedCount,
            entityCount = entityCount,
            nextBookmark = null,
            terminal = entityCount > 0,
            pagesFetchedIncrement = pagesFetched,
            exhaustedFailure = entityCount == 0
        )
    }

    /**
     * Example: after 30 the draw is among 20, 25, 35 and 50; with null it is among all five. The
     * ifEmpty fallback keeps random() from getting an empty list.
     */
    private fun pickPageSize(lastFilteredPageSize: Int?): Int {
        val candidates = if (lastFilteredPageSize == null) pageSizes else pageSizes.filterNot { it == lastFilteredPageSize }
        return (candidates.ifEmpty { pageSizes }).random()
    }

    /**
     * Each worker has its own session and bookmark set, but all start from the same initial
     * request. onEntityAccepted and shouldStop are shared, so they may be called from several
     * workers at once.
     */
    suspend fun <A> runConcurrentWorkers(
        spec: TemplateFeedSpec<A>,
        args: A,
        workerCount: Int,
        shouldStop: () -> Boolean = { false },
        onEntityAccepted: suspend (CoreEntity) -> Boolean
    ): MultiWorkerRunResult = supervisorScope {
        data class WorkerOutcome(
            val result: RunResult? = null,
            val failed: Boolean = false
        )

        // A workerCount of 0 or less still runs one worker.
        val safeWorkers = workerCount.coerceAtLeast(1)
        val results = (0 until safeWorkers).map {
            async {
                try {
                    WorkerOutcome(
                        result = runSingleWorker(
                            spec = spec,
                            args = args,
                            shouldStop = shouldStop,
                            onEntityAccepted = onEntityAccepted
                        )
                    )
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so that cancelling the caller stops the workers
                    // instead of being recorded as a worker failure.
                    throw cancelled
                } catch (error: Exception) {
                    // Any other exception, including RetryableStepException from runSingleWorker,
                    // becomes a failed outcome, so one worker failing does not fail the whole
                    // group.
                    WorkerOutcome(failed = true)
                }
            }
        }.awaitAll()
        // Example: workers that accepted 10 and 5, plus one that threw, give acceptedCount 15 and
        // failedWorkers 1.
        MultiWorkerRunResult(
            acceptedCount = results.mapNotNull { it.result?.acceptedCount }.sum(),
            pagesFetched = results.mapNotNull { it.result?.pagesFetched }.sum(),
            hadUsefulProgress = results.any { it.result?.hadUsefulProgress == true },
            workerCount = safeWorkers,
            failedWorkers = results.count { it.failed }
        )
    }

    /**
     * Returns partial totals when paging stops after useful progress. It throws
     * RetryableStepException only when a page runs out of retries before any page has held
     * entities.
     */
    suspend fun <A> runSingleWorker(
        spec: TemplateFeedSpec<A>,
        args: A,
        shouldStop: () -> Boolean = { false },
        onEntityAccepted: suspend (CoreEntity) -> Boolean,
        onAcceptedCountChanged: (Int) -> Unit = {}
    ): RunResult {
        val session = TemplateSession(userAgent)
        // Bookmarks this worker has already requested; meeting one again means the feed is
        // looping.
        val seenBookmarks = linkedSetOf<String>()
        var accepted = 0
        var pages = 0
        var useful = false

        val first = fetchPageWithRetries(
            spec = spec,
            buildRequest = { pageSize -> spec.buildInitialRequest(args, pageSize) },
            session = session,
            onEntityAccepted = onEntityAccepted,
            shouldStop = shouldStop
        )
        accepted += first.acceptedCount
        pages += first.pagesFetchedIncrement
        if (first.entityCount > 0) useful = true
        // The callback receives the running total, and only when this page accepted at least one
        // entity.
        if (first.acceptedCount > 0) onAcceptedCountChanged(accepted)
        // Giving up after useful progress returns the totals so far instead of throwing.
        if (first.exhaustedFailure) {
            if (!useful) {
                throw RetryableStepException("Initial template feed request failed.")
            }
            return RunResult(accepted, pages, useful)
        }
        // A stop request or the end of the feed on the first page ends the run without entering
        // the loop.
        if (first.terminal || first.nextBookmark == null || shouldStop()) {
            return RunResult(accepted, pages, useful)
        }
        var nextBookmark: String? = first.nextBookmark
        // A blank bookmark ends paging the same way as a null one.
        while (!nextBookmark.isNullOrBlank()) {
            val bookmark: String = nextBookmark
            if (shouldStop()) break
            // add returns false when the bookmark was already present, which ends this worker's
            // loop.
            if (!seenBookmarks.add(bookmark)) {
                "${spec.name}: repeated bookmark detected; stopping worker".sout()
                break
            }

            val next = fetchPageWithRetries(
                spec = spec,
                buildRequest = { pageSize -> spec.buildNextRequest(args, bookmark, pageSize) },
                session = session,
                onEntityAccepted = onEntityAccepted,
                shouldStop = shouldStop
            )
            accepted += next.acceptedCount
            pages += next.pagesFetchedIncrement
            if (next.entityCount > 0) useful = true
            if (next.acceptedCount > 0) onAcceptedCountChanged(accepted)
            if (next.exhaustedFailure) {
                if (!useful) {
                    throw RetryableStepException("Template feed pagination failed before useful progress.")
                }
                return RunResult(accepted, pages, useful)
            }
            if (next.terminal || next.nextBookmark == null) {
                break
            }
            nextBookmark = next.nextBookmark
        }
        return RunResult(accepted, pages, useful)
    }

    /** Runs [runSingleWorker] handing [worker] only the entities of type E; onUseful gets the running accepted count. */
    suspend inline fun <A, reified E : CoreEntity> runSingleWorker(
        spec: TemplateFeedSpec<A>,
        args: A,
        noinline shouldStop: () -> Boolean = { false },
        noinline onUseful: (Int) -> Unit = {},
        noinline worker: suspend (E) -> Boolean
    ): RunResult = runSingleWorker(spec, args, shouldStop, onEntityAccepted = { e -> e is E && worker(e) }, onAcceptedCountChanged = onUseful)

    /** Runs [runConcurrentWorkers] handing [worker] only the entities of type E. */
    suspend inline fun <A, reified E : CoreEntity> runConcurrentWorkers(
        spec: TemplateFeedSpec<A>,
        args: A,
        workerCount: Int,
        noinline worker: suspend (E) -> Boolean,
        noinline shouldStop: () -> Boolean = { false }
    ): MultiWorkerRunResult = runConcurrentWorkers(spec, args, workerCount, shouldStop, onEntityAccepted = { e -> e is E && worker(e) })

    /**
     * Outcome of one page. entityCount comes from the last parsed attempt, pagesFetchedIncrement
     * counts responses across all of the page's attempts, and nextBookmark is non-null only when
     * the response held a Continue bookmark.
     */
    private data class PageAttemptResult(
        val acceptedCount: Int,
        val entityCount: Int,
        val nextBookmark: String?,
        val terminal: Boolean,
        val pagesFetchedIncrement: Int,
        val exhaustedFailure: Boolean
    )
}

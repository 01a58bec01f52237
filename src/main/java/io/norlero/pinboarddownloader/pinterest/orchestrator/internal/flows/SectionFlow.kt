/*
 * Runs the job for a section page: it publishes READY, suspends until an execution spec arrives
 * through awaitingExecution, and rejects anything but a section-pins task. It then resolves which
 * Section to harvest and runs the harvest inside the download pipeline. Each pin found is
 * forwarded to the pipeline, and the discovered count is mirrored into progress.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal.flows

import io.norlero.pinboarddownloader.data_models.FUNCTIONAL_TYPE
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.pinterest.orchestrator.JobMode
import io.norlero.pinboarddownloader.pinterest.orchestrator.PinterestTaskSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.SectionTaskSpec
import io.norlero.pinboarddownloader.pinterest.orchestrator.contracts.OpenAndInspectResults
import io.norlero.pinboarddownloader.pinterest.orchestrator.internal.PinterestJobOrchestratorImpl

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.update

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * SECTION page flow: scrape section pins feed.
 */
internal suspend fun PinterestJobOrchestratorImpl.runSectionFlow(opened: OpenAndInspectResults) {
    // The deferred is created before the mode becomes READY, so a spec supplied as soon as READY
    // is seen has something to complete; the await below suspends on it.
    awaitingExecution = CompletableDeferred()
    requiresForegroundNow.value = false
    setMode(JobMode.READY)

    val spec = awaitingExecution!!.await()
    // Whitespace is trimmed first, then leading and trailing slashes or backslashes, so "
    // /boards/art/ " becomes "boards/art".
    val cleanBase = spec.basePath.trim().trim('/', '\\')
    val options = spec.options

    val task = spec.task
    // check throws IllegalStateException on a mismatch, ending the flow before any download
    // starts.
    check(task is PinterestTaskSpec.Section) { "SECTION page expects a SECTION task (got: ${task::class.simpleName})" }
    val sectionTask = task.spec
    check(sectionTask is SectionTaskSpec.Pins) { "Unsupported SECTION task: ${sectionTask::class.simpleName}" }

    val originalUrl = opened.finalUrl
    val sectionEntity = (opened.infoEntity as? Section)
        ?: run {
            // Best-effort fallback: take first section from SSR, else parse slug from URL segment.
            val fromSsr = opened.ssrFindings?.sections?.firstOrNull()
            fromSsr ?: run {
                val segments = originalUrl.toHttpUrlOrNull()?.pathSegments?.filter { it.isNotBlank() } ?: emptyList()
                // This is the third non-blank path segment: for the path /user/board/my-section/
                // the slug is "my-section". With fewer segments, or an unparsable URL, the
                // placeholder name is used.
                val slug = segments.getOrNull(2) ?: "unknown_section"
                Section(slug, null, slug, null, null)
            }
        }

    // The same flag is passed to the pipeline run and to every emitted download request.
    val requiresForeground = dispatcher.requiresForeground(FUNCTIONAL_TYPE.SECTION_OWN_PINS)

    // Progress updates copy only pinsDiscovered and keep all other progress fields unchanged.
    runDownloadPipelineExecution(requiresForeground) { pipeline ->
        dispatcher.harvestSectionPins(
            section = sectionEntity,
            sectionUrl = originalUrl,
            options = options,
            outputRelativePath = cleanBase,
            emitDownload = { pin, request ->
                emitDownloadRequestToPipeline(pipeline, requiresForeground, pin, request) { }
            },
            onProgress = { p ->
                _progress.update { it.copy(pinsDiscovered = p.pinsDiscovered) }
            },
        )
    }
}

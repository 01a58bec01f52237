package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.HarvestLoopUtils
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.PaginationPrimitives
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.SectionPinsHarvestProgress
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController
import kotlin.jvm.internal.Ref

class HarvestSectionPinsStep(private val controller: WebViewEngineController) {

    data class Progress(
      val sectionName: String?,
      val pinsDiscovered: Int,
      val scrolls: Int,
      val ended: Boolean,
    )

    /**
     * Holds one pass's cursor, which feeds were seen, and replay tallies.
     */
    private data class DrainSignals(
      val newCursor: Long,
      val sawGraphQlPinFeed: Boolean,
      val sawRelatedPins: Boolean,
      val worthReplay: Int,
      val attemptedReplays: Int,
      val replayOk: Int,
    )

    // Records an accepted page of the section's own pin feed and tracks repeated pagination tokens.
    private fun drainOnceAndClearAccept(
      acceptedOwnPageCount: Ref.IntRef,
      resourceTerminalSeen: Ref.BooleanRef,
      lastToken: Ref.ObjectRef<String?>,
      repeatTokenCount: Ref.IntRef,
      repeatedBookmarkSeen: Ref.BooleanRef,
      section: Section,
      feedName: Ref.ObjectRef<String?>,
      cursorStr: String?,
    ) {
      acceptedOwnPageCount.element += 1

      /**
       * Sticky: a later non-terminal cursor does not clear this flag.
       */
      if (PaginationPrimitives.isResourceTerminal(cursorStr)) resourceTerminalSeen.element = true

      val upd = PaginationPrimitives.updateRepeatState(
        lastToken = lastToken.element,
        nextToken = cursorStr,
        repeatTokenCount = repeatTokenCount.element,
      )
      /**
       * Both halves of the pair are written back so the next page is compared with this page's
       * token and count.
       */
      lastToken.element = upd.first
      repeatTokenCount.element = upd.second

      /**
       * Fires once per harvest because the flag is never reset here; reaching three repeats only
       * logs and leaves stopping to other heuristics.
       */
      if (!repeatedBookmarkSeen.element && repeatTokenCount.element >= 3) {
        repeatedBookmarkSeen.element = true
        // Logs a six-character digest of the token instead of the token itself, or "null" when
        // there is no cursor.
        val hash6 = cursorStr?.let { Tools.sha256HexShort(it, outLen = 6) } ?: "null"
        val name = section.title ?: section.slug ?: section.id
        sout(
          "SECTION_OWN_PINS: pagination token repeated (>=3). Continuing (no-progress/end heuristics will stop if needed). " +
            "section='$name' feed=${feedName.element ?: "?"} tokHash=$hash6"
        )
      }
    }

    private suspend fun finalWaitAndDrainNoScroll(
      drainOnceAndClear: suspend () -> Unit,
    ) {
      HarvestLoopUtils.finalWaitAndDrainNoScroll(
        session = controller,
        drainOnceAndClear = drainOnceAndClear,
      )
    }

    suspend fun runTyped(
      section: Section,
      sectionUrl: String,
      options: PinterestDownloadOptions = PinterestDownloadOptions(),
      outputRelativePath: String,
      seenPinIdsExternal: MutableSet<String>? = null,
      emitDownload: suspend (Pin, DownloadRequest) -> Unit,
      onProgress: (SectionPinsHarvestProgress) -> Unit,
    ) {
      runCore(
        section = section,
        sectionUrl = sectionUrl,
        options = options,
        outputRelativePath = outputRelativePath,
        seenPinIdsExternal = seenPinIdsExternal,
        emitDownload = emitDownload,
      ) { p ->
        onProgress(
          SectionPinsHarvestProgress(
            p.sectionName,
            p.pinsDiscovered,
          )
        )
      }
    }
}

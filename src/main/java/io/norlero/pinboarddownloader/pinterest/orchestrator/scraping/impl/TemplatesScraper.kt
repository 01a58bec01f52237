/*
 * Implements each Scraper operation by picking a feed spec from TemplateFeedCatalog and running it
 * through one shared TemplateFeedRunner, with a worker lambda that handles each item the feed
 * yields. Discovery methods collect boards or sections into insertion-ordered maps keyed by id, so
 * duplicates are dropped and the first-seen order is kept. Pin harvests send every pin through a
 * PinEmitter built on the caller's seen-id set and download callback. Most feeds run on a single
 * worker. Board and section own-pin harvests run concurrent workers, so the seen set is wrapped as
 * synchronized and progress is counted under a lock. Each method throws RetryableStepException
 * when it cannot find the id, username or query it needs.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.impl

import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.data_models.User
import io.norlero.pinboarddownloader.downloading_engine.DownloadRequest
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions
import io.norlero.pinboarddownloader.pinterest.orchestrator.ExecutionGate
import io.norlero.pinboarddownloader.pinterest.orchestrator.StashedOkHttpRequest
import io.norlero.pinboarddownloader.pinterest.orchestrator.errors.RetryableStepException
import io.norlero.pinboarddownloader.pinterest.orchestrator.helpers.PinEmitter
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.Scraper
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardSectionsDiscoveryProgress
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardSectionsDiscoveryResult
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardsDiscoveryProgress
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.BoardsDiscoveryResult
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.PinsHarvestProgress
import io.norlero.pinboarddownloader.pinterest.orchestrator.scraping.model.SectionPinsHarvestProgress
import io.norlero.pinboarddownloader.pinterest.templates.SessionHeaderMode
import io.norlero.pinboarddownloader.pinterest.templates.TemplateEntityParsers
import io.norlero.pinboarddownloader.pinterest.templates.TemplateFeedCatalog
import io.norlero.pinboarddownloader.pinterest.templates.TemplateFeedRunner
import io.norlero.pinboarddownloader.pinterest.templates.TemplateFeedSpec
import io.norlero.pinboarddownloader.pinterest.templates.TemplateRequestData
import io.norlero.pinboarddownloader.pinterest.templates.TemplateSession
import io.norlero.pinboarddownloader.pinterest.templates.TemplatesRuntimeStore
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import io.norlero.pinboarddownloader.utils.HttpIdentity

import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The gate and identity are used only to build the runner and keep the user agent. The runtime
 * store is read once at each concurrent harvest call to get the current worker count.
 */
class TemplatesScraper(
  gate: ExecutionGate,
  identity: HttpIdentity,
  private val runtimeStore: TemplatesRuntimeStore
) : Scraper {

  /**
   * One runner is shared by every operation of this instance, so all template feeds pass through
   * the same execution gate.
   */
  private val runner = TemplateFeedRunner(
    gate = gate,
    userAgent = identity.userAgent
  )

  /**
   * Kept for the one-off TemplateSession page requests made by the fallback resolvers below.
   */
  private val userAgent = identity.userAgent

  /**
   * Shared path for pin feeds that run on a single worker. When seenPinIds is null, a fresh set is
   * used, so duplicates are caught only within this call. Whatever count the runner passes to
   * onUseful is forwarded as pinsDiscovered. The runner receives the emitter's Boolean for each
   * pin.
   */
  private suspend fun <A> harvestPinsFromFeed(
    spec: TemplateFeedSpec<A>,
    args: A,
    options: PinterestDownloadOptions,
    outputRelativePath: String,
    seenPinIds: MutableSet<String>?,
    emitDownload: suspend (Pin, DownloadRequest) -> Unit,
    onProgress: (PinsHarvestProgress) -> Unit
  ) {
    val emitter = PinEmitter(
      options = options,
      outputRelativePath = outputRelativePath,
      seenPinIds = seenPinIds ?: mutableSetOf(),
      emitDownload = emitDownload
    )

    runner.runSingleWorker(
      spec = spec,
      args = args,
      onUseful = { onProgress(PinsHarvestProgress(pinsDiscovered = it)) },
      worker = { pin: Pin -> emitter.emitPin(pin) }
    )
  }

  private fun extractPinIdFromPinUrl(url: String?): String? {
    val parsed = url?.toHttpUrlOrNull() ?: return null
    val segments = parsed.pathSegments.filter { it.isNotBlank() }
    return if (segments.firstOrNull() == "pin") segments.getOrNull(1) else null
  }

  private fun extractUsernameFromUserUrl(url: String): String? {
    val normalized = Tools.convert_url_if_needed(url)
    val parsed = normalized.toHttpUrlOrNull() ?: return null
    return parsed.pathSegments.filter { it.isNotBlank() }.firstOrNull()
  }

  /**
   * Tries sources from cheapest to costliest and returns the first hit: the caller's seed pin,
   * then parsed pin-info JSON, then the caller's SSR findings, then a fresh fetch of the pin page.
   * Returns null only if all four fail.
   */
  private suspend fun resolvePinForDownload(
    pinId: String,
    seedPin: Pin?,
    pinFinalUrl: String?,
    ssrFindings: HtmlSSRFindings?,
  ): Pin? {
    // A seed pin wins outright, and no request is made.
    seedPin?.let { return it }

    Tools.fetchPinInfoJson(pinId)?.let { rawJson ->
      TemplateEntityParsers.parsePinInfo(rawJson)?.let { return it }
    }

    // singleOrNull accepts the findings only when they hold exactly one pin, so a page listing
    // several pins is not taken as this pin.
    ssrFindings?.pins?.singleOrNull()?.let { return it }

    // Last resort: load the pin page and read its server-rendered data; request failures are ignored.
    val session = TemplateSession(userAgent)
    // When the final URL is null or blank, the canonical pin URL is built from pinId instead.
    val url = pinFinalUrl?.takeIf { it.isNotBlank() } ?: "https://www.pinterest.com/pin/$pinId/"
    val body = runCatching {
      session.execute(
        requestData = TemplateRequestData(
          method = "GET",
          url = url,
          sessionHeaderMode = SessionHeaderMode.NONE
        )
      ).body
    }.getOrNull()
    // A failed request leaves body null, and that null is passed straight to the parser. As above,
    // a result counts only if exactly one pin was rendered.
    return Tools.parseHtmlFindings(body, null)?.pins?.singleOrNull()
  }

  /**
   * Looks the id up first through user-info JSON. A missing or blank id there falls through to
   * fetching the user page and searching its rendered users.
   */
  private suspend fun resolveUserIdForCreatedPins(
    username: String,
    userUrlOrCreatedUrl: String,
  ): String? {
    Tools.fetchUserInfoJson(username)?.let { rawJson ->
      TemplateEntityParsers.parseUserInfo(rawJson)?.id?.takeIf { it.isNotBlank() }?.let {
        return it
      }
    }

    val session = TemplateSession(userAgent)
    val url = Tools.convert_url_if_needed(userUrlOrCreatedUrl)
    val body = runCatching {
      session.execute(
        requestData = TemplateRequestData(
          method = "GET",
          url = url,
          sessionHeaderMode = SessionHeaderMode.NONE
        )
      ).body
    }.getOrNull()
    val parsed = Tools.parseHtmlFindings(body, null)
    // The username match ignores case, so "Alice" in the URL still matches a rendered user
    // "alice".
    parsed?.users?.firstOrNull { user ->
      user.username.equals(username, ignoreCase = true)
    }?.id?.let { return it }

    // No rendered user matches: null, so another account's id is never taken.
    return null
  }

  /**
   * The board id comes from boardInfo, or else from the first SSR board. The worker returns true
   * only when a section id is new, so duplicates are not reported to the runner as useful. The
   * progress value always reports 0 in its second field. No stashed pins are ever returned.
   */
  override suspend fun discoverBoardSections(
    boardInfo: Board?,
    ssrFindings: HtmlSSRFindings?,
    onProgress: (BoardSectionsDiscoveryProgress) -> Unit,
    shouldStop: () -> Boolean
  ): BoardSectionsDiscoveryResult {
    val boardId = boardInfo?.id ?: ssrFindings?.boards?.firstOrNull()?.id
    ?: throw RetryableStepException("Missing board id for template sections discovery.")
    val sections = linkedMapOf<String, Section>()
    runner.runSingleWorker(
      spec = TemplateFeedCatalog.boardSections,
      args = TemplateFeedCatalog.BoardSectionsArgs(boardId),
      shouldStop = shouldStop,
      onUseful = { onProgress(BoardSectionsDiscoveryProgress(it, 0)) },
      worker = { section: Section -> sections.putIfAbsent(section.id, section) == null }
    )

    return BoardSectionsDiscoveryResult(
      sections = sections.values.toList(),
      stashedOwnPins = emptyList()
    )
  }

  /**
   * The stop check also fires once targetCount boards are collected. The final take trims any
   * boards added after that check last ran. For example, with a target of 10 and 12 boards
   * collected, 10 are returned.
   */
  override suspend fun discoverSearchBoards(
    ssrFindings: HtmlSSRFindings?,
    targetCount: Int,
    onProgress: (BoardsDiscoveryProgress) -> Unit,
    shouldStop: () -> Boolean
  ): BoardsDiscoveryResult {
    val searchQuery = ssrFindings?.search_query?.takeIf { it.isNotBlank() }
      ?: throw RetryableStepException("Missing search query for template board discovery.")
    val boards = linkedMapOf<String, Board>()
    runner.runSingleWorker(
      spec = TemplateFeedCatalog.searchBoards,
      args = TemplateFeedCatalog.SearchBoardsArgs(searchQuery),
      shouldStop = { shouldStop() || boards.size >= targetCount },
      onUseful = { onProgress(BoardsDiscoveryProgress(boardsFound = it)) },
      worker = { board: Board -> boards.putIfAbsent(board.id, board) == null }
    )

    return BoardsDiscoveryResult(boards.values.take(targetCount))
  }

  /**
   * The username comes from the given user, or else from the first SSR user. Unlike the search
   * variant, there is no count limit, so the feed runs until it ends or shouldStop returns true.
   */
  override suspend fun discoverUserBoards(
    user: User?,
    ssrFindings: HtmlSSRFindings?,
    onProgress: (BoardsDiscoveryProgress) -> Unit,
    shouldStop: () -> Boolean
  ): BoardsDiscoveryResult {
    val username = user?.username ?: ssrFindings?.users?.firstOrNull()?.username
    ?: throw RetryableStepException("Missing username for template user boards discovery.")
    val boards = linkedMapOf<String, Board>()
    runner.runSingleWorker(
      spec = TemplateFeedCatalog.userBoards,
      args = TemplateFeedCatalog.UserBoardsArgs(username),
      shouldStop = shouldStop,
      onUseful = { onProgress(BoardsDiscoveryProgress(boardsFound = it)) },
      worker = { board: Board -> boards.putIfAbsent(board.id, board) == null }
    )

    return BoardsDiscoveryResult(boards.values.toList())
  }

  /**
   * Resolves one pin and emits it. The return value is the number emitted: 1, or 0 when the
   * emitter declines the pin. It throws only if no source yields the pin.
   */
  override suspend fun downloadPinThis(
    pinId: String,
    seedPin: Pin?,
    pinFinalUrl: String,
    ssrFindings: HtmlSSRFindings?,
    options: PinterestDownloadOptions,
    outputRelativePath: String,
    seenPinIds: MutableSet<String>?,
    emitDownload: suspend (Pin, DownloadRequest) -> Unit
  ): Int {
    val pin = resolvePinForDownload(pinId, seedPin, pinFinalUrl, ssrFindings)
      ?: throw RetryableStepException("Unable to load template pin info.")
    val emitter = PinEmitter(
      options = options,
      outputRelativePath = outputRelativePath,
      seenPinIds = seenPinIds ?: mutableSetOf(),
      emitDownload = emitDownload
    )
    return if (emitter.emitPin(pin)) 1 else 0
  }

  /**
   * First emits the pins already present in the SSR findings, then runs the board's own-pin feed
   * with concurrent workers that share one emitter.
   */
  override suspend fun harvestBoardOwnPins(
    boardUrl: String,
    boardInfo: Board?,
    ssrFindings: HtmlSSRFindings?,
    stashedOwnPins: List<StashedOkHttpRequest>,
    options: PinterestDownloadOptions,
    outputRelativePath: String,
    seenPinIds: MutableSet<String>?,
    emitDownload: suspend (Pin, DownloadRequest) -> Unit,
    onProgress: (PinsHarvestProgress) -> Unit
  ) {
    val boardId = boardInfo?.id ?: ssrFindings?.boards?.firstOrNull()?.id
    ?: throw RetryableStepException("Missing board id for template board own pins.")
    val emitter = PinEmitter(
      options = options,
      outputRelativePath = outputRelativePath,
      seenPinIds = Collections.synchronizedSet(seenPinIds ?: mutableSetOf()),
      emitDownload = emitDownload
    )
    // One counter covers both SSR pins and feed pins. For example, after 3 SSR pins, the first
    // feed pin is reported as 4.
    val running = AtomicInteger(0)
    ssrFindings?.pins.orEmpty().forEach { pin ->
      if (emitter.emitPin(pin)) {
        onProgress(PinsHarvestProgress(pinsDiscovered = running.incrementAndGet()))
      }
    }

    val result = runner.runConcurrentWorkers(
      spec = TemplateFeedCatalog.boardOwnPins,
      args = TemplateFeedCatalog.BoardOwnPinsArgs(boardId),
      workerCount = runtimeStore.templateWorkerCount.value,
      worker = { pin: Pin ->
        val emitted = emitter.emitPin(pin)
        // Numbered and reported under one lock, so the running counts arrive in order.
        if (emitted) synchronized(running) {
          onProgress(PinsHarvestProgress(pinsDiscovered = running.incrementAndGet()))
        }
        emitted
      }
    )
    // The step fails only if the feed made no useful progress and nothing was emitted at all. So
    // if SSR pins were emitted and the feed then fails, the call still returns normally.
    if (!result.hadUsefulProgress && running.get() <= 0) {
      throw RetryableStepException("Template board own pins workers failed before useful progress.")
    }
  }

  override suspend fun harvestPinRelatedPins(
    pinId: String,
    pinFinalUrl: String,
    ssrFindings: HtmlSSRFindings?,
    options: PinterestDownloadOptions,
    outputRelativePath: String,
    seenPinIds: MutableSet<String>?,
    emitDownload: suspend (Pin, DownloadRequest) -> Unit,
    onProgress: (PinsHarvestProgress) -> Unit
  ) {
    val effectivePinId = pinId
      ?: ssrFindings?.pins?.firstOrNull()?.id
      ?: extractPinIdFromPinUrl(pinFinalUrl)
      ?: throw RetryableStepException("Missing pin id for template related pins.")
    // Related pins run on the single-worker path, keyed by the chosen pin id.
    harvestPinsFromFeed(
      spec = TemplateFeedCatalog.pinRelatedPins,
      args = TemplateFeedCatalog.PinRelatedPinsArgs(effectivePinId),
      options = options,
      outputRelativePath = outputRelativePath,
      seenPinIds = seenPinIds,
      emitDownload = emitDownload,
      onProgress = onProgress
    )
  }

  /**
   * Visual pins are keyed by pinId alone.
   */
  override suspend fun harvestPinVisualPins(
    pinFinalUrl: String,
    pinId: String,
    options: PinterestDownloadOptions,
    outputRelativePath: String,
    seenPinIds: MutableSet<String>?,
    emitDownload: suspend (Pin, DownloadRequest) -> Unit,
    onProgress: (PinsHarvestProgress) -> Unit
  ) = harvestPinsFromFeed(
    spec = TemplateFeedCatalog.pinVisualPins,
    args = TemplateFeedCatalog.PinVisualPinsArgs(pinId = pinId),
    options = options,
    outputRelativePath = outputRelativePath,
    seenPinIds = seenPinIds,
    emitDownload = emitDownload,
    onProgress = onProgress
  )

  /**
   * The query must come from the SSR findings and be non-blank. Otherwise the step throws before
   * any request is made.
   */
  override suspend fun harvestSearchPins(
    ssrFindings: HtmlSSRFindings?,
    options: PinterestDownloadOptions,
    outputRelativePath: String,
    seenPinIds: MutableSet<String>?,
    emitDownload: suspend (Pin, DownloadRequest) -> Unit,
    onProgress: (PinsHarvestProgress) -> Unit
  ) {
    val searchQuery = ssrFindings?.search_query?.takeIf { it.isNotBlank() }
      ?: throw RetryableStepException("Missing search query for template search pins.")
    harvestPinsFromFeed(
      spec = TemplateFeedCatalog.searchPins,
      args = TemplateFeedCatalog.SearchPinsArgs(searchQuery),
      options = options,
      outputRelativePath = outputRelativePath,
      seenPinIds = seenPinIds,
      emitDownload = emitDownload,
      onProgress = onProgress
    )
  }

  /**
   * Rejects a blank section id before any request. Unlike the board variant, no SSR pins are
   * emitted first, so the step throws whenever the concurrent feed reports no useful progress.
   */
  override suspend fun harvestSectionPins(
    section: Section,
    sectionUrl: String,
    options: PinterestDownloadOptions,
    outputRelativePath: String,
    seenPinIds: MutableSet<String>?,
    emitDownload: suspend (Pin, DownloadRequest) -> Unit,
    onProgress: (SectionPinsHarvestProgress) -> Unit
  ) {
    if (section.id.isBlank()) {
      throw RetryableStepException("Missing section id for template section own pins.")
    }
    val emitter = PinEmitter(
      options = options,
      outputRelativePath = outputRelativePath,
      seenPinIds = Collections.synchronizedSet(seenPinIds ?: mutableSetOf()),
      emitDownload = emitDownload
    )
    val running = AtomicInteger(0)

    val result = runner.runConcurrentWorkers(
      spec = TemplateFeedCatalog.sectionOwnPins,
      args = TemplateFeedCatalog.SectionOwnPinsArgs(section.id),
      workerCount = runtimeStore.templateWorkerCount.value,
      worker = { pin: Pin ->
        val emitted = emitter.emitPin(pin)
        if (emitted) synchronized(running) {
          // The section is labelled by its title, or by its slug when the title is null.
          onProgress(SectionPinsHarvestProgress(sectionName = section.title ?: section.slug, pinsDiscovered = running.incrementAndGet()))
        }
        emitted
      }
    )

    if (!result.hadUsefulProgress) {
      throw RetryableStepException("Template section own pins workers failed before useful progress.")
    }
  }

  /**
   * The username must come from the given user object. The id is taken from that user when it is
   * non-blank, and otherwise resolved over the network. The created-pins feed receives both the id
   * and the username.
   */
  override suspend fun harvestUserCreatedPins(
    user: User?,
    userUrlOrCreatedUrl: String,
    options: PinterestDownloadOptions,
    outputRelativePath: String,
    seenPinIds: MutableSet<String>?,
    emitDownload: suspend (Pin, DownloadRequest) -> Unit,
    onProgress: (PinsHarvestProgress) -> Unit
  ) {
    val username = user?.username
      ?: throw RetryableStepException("Missing authoritative username for template created pins.")
    val userId = user?.id?.takeIf { it.isNotBlank() }
      ?: resolveUserIdForCreatedPins(username, userUrlOrCreatedUrl)
    ?: throw RetryableStepException("Unable to resolve user id for template created pins.")

    harvestPinsFromFeed(
      spec = TemplateFeedCatalog.userCreatedPins,
      args = TemplateFeedCatalog.UserCreatedPinsArgs(userId = userId, username = username),
      options = options,
      outputRelativePath = outputRelativePath,
      seenPinIds = seenPinIds,
      emitDownload = emitDownload,
      onProgress = onProgress
    )
  }
}

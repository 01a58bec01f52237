package io.norlero.pinboarddownloader.pinterest.orchestrator.helpers

import io.norlero.pinboarddownloader.data_models.CoreEntity
import io.norlero.pinboarddownloader.pinterest.PinterestFeedInfo

/**
 * Result of [ReplayHelper.replayAndParse]: the parsed [CoreEntity] models together with
 * the feed they came from and the pagination token of the replayed response.
 */
data class ReplayParsed(
    /** Composite feedKey: `initialId|feedType|feedPath`. */
    val feedKey: String,
    /** Initial identifier id pulled from the request URL, or "Unknown". */
    val initialId: String,
    val feedInfo: PinterestFeedInfo,
    val entities: List<CoreEntity>,
    /** Pagination token found in the replayed response. */
    val paginationToken: String?,
)

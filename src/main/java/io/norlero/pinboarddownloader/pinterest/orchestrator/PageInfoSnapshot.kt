/*
 * Immutable description of the opened page, returned by awaitPageInfoReady and published through
 * the orchestrator's pageInfo flow.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator

import io.norlero.pinboarddownloader.data_models.CoreEntity
import io.norlero.pinboarddownloader.data_models.PAGE_TYPE

data class PageInfoSnapshot(
    val pageType: PAGE_TYPE,
    val title: String?,
    val infoEntity: CoreEntity?,
    val basePathSuggestion: String,
    val finalUrl: String
)

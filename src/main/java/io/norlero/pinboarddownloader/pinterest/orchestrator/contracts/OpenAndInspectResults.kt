/*
 * Plain result of opening and inspecting a page: its final URL and page type, plus four nullable
 * extras.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.contracts

import io.norlero.pinboarddownloader.data_models.CoreEntity
import io.norlero.pinboarddownloader.data_models.HtmlSSRFindings
import io.norlero.pinboarddownloader.data_models.PAGE_TYPE

/**
 * As a data class, its equals, hashCode and copy cover all six fields.
 */
data class OpenAndInspectResults(
    val finalUrl: String,
    val pageType: PAGE_TYPE,
    val infoEntity: CoreEntity?,
    val ssrFindings: HtmlSSRFindings?,
    val title: String?,
    val basePathSuggestion: String?
)

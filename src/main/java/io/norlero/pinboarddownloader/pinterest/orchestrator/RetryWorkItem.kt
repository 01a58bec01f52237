/*
 * Describes four kinds of download jobs that can be run again. Each job is a data class holding
 * the URL or model, the output location and the download options it needs. Each also exposes
 * shared retry metadata through meta.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator

import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions

/**
 * Not sealed, so a when expression over these types needs an else branch. Every variant shown
 * defaults meta to a new RetryMeta().
 */
interface RetryWorkItem {
    val meta: RetryMeta

    data class UserCreatedPins(
        val createdUrl: String,
        val outputRelativePath: String,
        val options: PinterestDownloadOptions,
        override val meta: RetryMeta = RetryMeta(),
    ) : RetryWorkItem

    data class BoardOwnPins(
        val boardUrl: String,
        val outputRelativePath: String,
        val options: PinterestDownloadOptions,
        override val meta: RetryMeta = RetryMeta(),
    ) : RetryWorkItem

    /**
     * outputRelativePath may be null here, unlike in UserCreatedPins and BoardOwnPins.
     */
    data class SectionPins(
        val section: Section,
        val sectionUrl: String,
        val outputRelativePath: String?,
        val options: PinterestDownloadOptions,
        override val meta: RetryMeta = RetryMeta(),
    ) : RetryWorkItem

    data class CloneBoardStructured(
        val board: Board,
        val cleanBase: String,
        val baseHostForRelative: String?,
        val options: PinterestDownloadOptions,
        override val meta: RetryMeta = RetryMeta(),
    ) : RetryWorkItem
}

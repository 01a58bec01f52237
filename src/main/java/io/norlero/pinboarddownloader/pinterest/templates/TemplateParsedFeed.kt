/*
 * Result of parsing a feed: its entities, whether the hardcoded path yielded them, and the
 * detected feed info.
 */
package io.norlero.pinboarddownloader.pinterest.templates

import io.norlero.pinboarddownloader.data_models.CoreEntity
import io.norlero.pinboarddownloader.pinterest.PinterestFeedInfo

data class TemplateParsedFeed(
    val entities: List<CoreEntity>,
    val usedHardcodedPath: Boolean,
    val feedInfo: PinterestFeedInfo?,
)

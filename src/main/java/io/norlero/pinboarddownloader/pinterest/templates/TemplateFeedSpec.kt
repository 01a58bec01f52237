/*
 * Bundles a named feed's endpoint and handler with functions that build its first request and,
 * given a String, each next request; several fields are nullable.
 */
package io.norlero.pinboarddownloader.pinterest.templates

import io.norlero.pinboarddownloader.pinterest.PinterestFeedType

data class TemplateFeedSpec<A>(
    val name: String,
    val endpointUrl: String,
    val pwsHandler: String,
    val bookmarkPath: String?,
    val hardcodedFeedPath: String?,
    val hardcodedFeedType: PinterestFeedType?,
    val supportsConcurrentWorkers: Boolean,
    val buildInitialRequest: (A, Int) -> TemplateRequestData,
    val buildNextRequest: (A, String, Int) -> TemplateRequestData,
)

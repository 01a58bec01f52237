/*
 * Pairs a scrape approach with whether the step needs the foreground.
 */
package io.norlero.pinboarddownloader.pinterest.configs

import io.norlero.pinboarddownloader.pinterest.orchestrator.ScrapeApproach

data class StepPolicy(
    val approach: ScrapeApproach,
    val requiresForeground: Boolean
)

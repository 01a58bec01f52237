/*
 * Keeps the scrape approach and the template worker count in memory as state flows, starting at
 * TEMPLATES and 4. Nothing here saves them.
 */
package io.norlero.pinboarddownloader.pinterest.templates

import io.norlero.pinboarddownloader.pinterest.orchestrator.ScrapeApproach
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Stores runtime-only scrape approach and template worker settings. */
class TemplatesRuntimeStore {
    private val _globalApproach = MutableStateFlow<ScrapeApproach?>(ScrapeApproach.TEMPLATES)
    val globalApproach: StateFlow<ScrapeApproach?> = _globalApproach.asStateFlow()

    private val _templateWorkerCount = MutableStateFlow(4)
    val templateWorkerCount: StateFlow<Int> = _templateWorkerCount.asStateFlow()

    /**
     * A null approach, set when templates are disabled, falls back to the caller's default.
     */
    fun effectiveApproach(defaultApproach: ScrapeApproach): ScrapeApproach = _globalApproach.value ?: defaultApproach

    fun setTemplateWorkerCount(count: Int) {
        // Counts below 1, such as 0 or -3, are stored as 1.
        _templateWorkerCount.value = count.coerceAtLeast(1)
    }

    fun setTemplatesEnabled(enabled: Boolean) {
        _globalApproach.value = if (enabled) ScrapeApproach.TEMPLATES else null
    }
}

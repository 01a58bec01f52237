/*
 * Exposes per-type step policies as an observable StateFlow map. Every FUNCTIONAL_TYPE starts with
 * WEBVIEW_REPLAY and foreground required.
 */
package io.norlero.pinboarddownloader.pinterest.configs

import io.norlero.pinboarddownloader.data_models.FUNCTIONAL_TYPE
import io.norlero.pinboarddownloader.pinterest.orchestrator.ScrapeApproach

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Single source of truth for step policies. */
class StepPolicyStore {
    private val defaults: Map<FUNCTIONAL_TYPE, StepPolicy> = buildDefaults()

    private val _policies = MutableStateFlow(defaults)
    val policies: StateFlow<Map<FUNCTIONAL_TYPE, StepPolicy>> = _policies.asStateFlow()

    private fun buildDefaults(): Map<FUNCTIONAL_TYPE, StepPolicy> {
        val defaultPolicy = StepPolicy(ScrapeApproach.WEBVIEW_REPLAY, true)
        return FUNCTIONAL_TYPE.entries.associateWith { defaultPolicy }
    }

    /**
     * If a type is missing from the current map, this falls back to defaults, then to a new
     * WEBVIEW_REPLAY foreground policy.
     */
    fun policyFor(type: FUNCTIONAL_TYPE): StepPolicy =
        policies.value[type] ?: defaults[type] ?: StepPolicy(ScrapeApproach.WEBVIEW_REPLAY, true)

}

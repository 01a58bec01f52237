/*
 * A sealed section task kind; Pins is its only variant, so when checks over it stay exhaustive.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator

sealed interface SectionTaskSpec {
    data object Pins : SectionTaskSpec
}

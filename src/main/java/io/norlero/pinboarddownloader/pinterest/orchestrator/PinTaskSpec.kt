/*
 * Closed set of pin task choices, each a singleton object.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator

sealed interface PinTaskSpec {
    data object This : PinTaskSpec
    data object VisualPins : PinTaskSpec
    data object RelatedPins : PinTaskSpec
}

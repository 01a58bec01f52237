/*
 * Immutable set of four integer counts, all zero by default, changed through copy().
 */
package io.norlero.webviewengine.model

data class WebMetrics(
    val activeRelevant: Int = 0,
    val relevantStarted: Int = 0,
    val relevantSuccessful: Int = 0,
    val totalSuccessful: Int = 0,
)

/*
 * Holds the last token seen and how often it has repeated.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.steps

data class TokenState(
    var lastToken: String? = null,
    var repeatTokenCount: Int = 0,
  )

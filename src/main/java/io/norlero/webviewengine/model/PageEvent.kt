/*
 * Sealed, so every implementer sits in this module and a when over page events can be exhaustive.
 */
package io.norlero.webviewengine.model

sealed interface PageEvent {
    val url: String?
}

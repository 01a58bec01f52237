/*
 * Distinguishes a token to continue with from two terminal states and a missing state.
 */
package io.norlero.pinboarddownloader.pinterest.templates

sealed interface TemplateBookmarkState {
    data class Continue(val token: String) : TemplateBookmarkState
    data object TerminalBlank : TemplateBookmarkState
    data object TerminalEnd : TemplateBookmarkState
    data object Missing : TemplateBookmarkState
}

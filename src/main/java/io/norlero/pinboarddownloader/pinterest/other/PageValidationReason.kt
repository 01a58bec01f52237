/*
 * Reasons a page validation fails, logged as user-action errors rather than reported.
 */
package io.norlero.pinboarddownloader.pinterest.other

enum class PageValidationReason {
    RUN_ALREADY_STARTED,
    NO_SECTION_SELECTED,
    NO_BOARD_SELECTED,
    SAVE_FOLDER_EMPTY,
}

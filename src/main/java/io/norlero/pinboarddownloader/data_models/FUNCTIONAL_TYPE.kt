/*
 * Names each kind of scraping step, from opening and inspecting a page to listing the pins and
 * boards of a board, section, user or search.
 */
package io.norlero.pinboarddownloader.data_models

/** One kind of work on a page; StepPolicyStore keeps a policy for each. */
enum class FUNCTIONAL_TYPE {
    OPEN_AND_INSPECT,
    PIN_INFO,
    BOARD_OWN_PINS,
    BOARD_SECTIONS,
    SECTION_OWN_PINS,
    PIN_RELATED_PINS,
    PIN_VISUAL_PINS,
    SEARCH_PINS,
    SEARCH_BOARDS,
    USER_BOARDS,
    USER_CREATED_PINS,
}

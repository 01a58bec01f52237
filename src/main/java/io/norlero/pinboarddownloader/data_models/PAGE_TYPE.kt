package io.norlero.pinboarddownloader.data_models

/** The kind of Pinterest page a link opens. */
enum class PAGE_TYPE { BOARD, SECTION, PIN, USER, SEARCH_PINS, SEARCH_BOARDS, SEARCH_VISUAL, UNKNOWN }

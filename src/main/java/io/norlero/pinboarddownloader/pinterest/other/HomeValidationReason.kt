package io.norlero.pinboarddownloader.pinterest.other

/** Why Tools.validateUrl rejects a link. */
enum class HomeValidationReason {
    URL_BLANK,
    URL_MULTILINE,
    MALFORMED_URL,
    NOT_PINTEREST_LINK,
    PIN_IT_MISSING_CODE,
    FULL_LINK_REQUIRED,
    IDEAS_NOT_SUPPORTED,
    LOGIN_NOT_SUPPORTED,
}

package io.norlero.pinboarddownloader.pinterest.other

/** Why opening a link failed in a way that another attempt may fix. */
enum class HomeRetryableOpenFailureKind {
    TRANSIENT_OPEN_FAILURE,
    PAGE_NOT_STABLE,
    SSR_PARSE_FAILED,
    STALE_NAVIGATION,
}

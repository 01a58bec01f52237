package io.norlero.pinboarddownloader.pinterest.templates

/** BEST_EFFORT sends the stored session cookies and csrf token when there are any; NONE sends neither. */
enum class SessionHeaderMode { BEST_EFFORT, NONE }

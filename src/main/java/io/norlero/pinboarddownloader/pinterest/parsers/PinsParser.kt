package io.norlero.pinboarddownloader.pinterest.parsers

/**
 * Fixed at false, so anything it gates stays off.
 */
internal val TEST_FALLBACKS = false

package io.norlero.pinboarddownloader.settings

/**
 * The daily cap used when there are no global settings.
 */
const val FALLBACK_MAX_DAILY: Int = 200

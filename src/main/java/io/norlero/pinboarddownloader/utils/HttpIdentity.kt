/*
 * Carries only a user-agent string, compared by value.
 */
package io.norlero.pinboarddownloader.utils

data class HttpIdentity(val userAgent: String)

package io.norlero.pinboarddownloader.auth

/**
 * UNKNOWN until the stored cookies have been checked.
 */
enum class AuthStatus { UNKNOWN, SIGNED_IN, SIGNED_OUT }

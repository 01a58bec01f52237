package io.norlero.pinboarddownloader.auth

/**
 * Outcome of a sign-in attempt: success, cancellation, or failure with its error.
 */
sealed interface SignInResult {
    data object Success : SignInResult
    data object Cancelled : SignInResult
    data class Failure(val error: Throwable) : SignInResult
}

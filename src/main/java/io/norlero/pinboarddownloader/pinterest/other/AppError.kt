/*
 * Closed hierarchy of app failures, split into home-screen link-opening errors and page run
 * errors, so a when over either branch must cover every case. Validation variants wrap a reason
 * enum, and PrivateOrUnavailable keeps the URLs met while resolving a link.
 */
package io.norlero.pinboarddownloader.pinterest.other

sealed interface AppError {
    sealed interface Home : AppError {
        data class Validation(
            val reason: HomeValidationReason,
        ) : Home

        data class RetryableOpenFailure(
            val kind: HomeRetryableOpenFailureKind,
        ) : Home

        data object UnsupportedLink : Home

        data class PrivateOrUnavailable(
            val inputUrl: String,
            val resolvedUrl: String?,
            val finalUrl: String,
            val redirectReason: String,
        ) : Home

        data object UnexpectedOpenFailure : Home
    }

    sealed interface Page : AppError {
        data class Validation(
            val reason: PageValidationReason,
        ) : Page

        data object OfflineTooLong : Page

        data object FatalRuntime : Page
    }
}

/*
 * Wraps a page AppError for throwing and flags whether Crashlytics should receive it.
 */
package io.norlero.pinboarddownloader.pinterest.other

class PageErrorException(
    val error: AppError.Page,
    val reportToCrashlytics: Boolean = false,
    cause: Throwable? = null,
) : Exception(
    error.toString(),
    cause,
)

/*
 * Wraps a home AppError for throwing; its message is error.toString().
 */
package io.norlero.pinboarddownloader.pinterest.other

class HomeErrorException(
    val error: AppError.Home,
    cause: Throwable? = null,
) : Exception(
    error.toString(),
    cause,
)

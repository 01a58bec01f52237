package io.norlero.pinboarddownloader.pinterest.orchestrator.errors

/** Step is expected to skip this target. */
class ExpectedSkipException(
    val reason: String,
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)

package io.norlero.pinboarddownloader.pinterest.orchestrator.errors

/** Step says “try again later”. */
class RetryableStepException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)

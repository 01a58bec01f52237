/*
 * A plain Exception whose message defaults to a reconnect-and-retry prompt.
 */
package io.norlero.pinboarddownloader.utils

class OfflineTooLongException(message: String = "No network connection for too long. Please reconnect and retry.") :
    Exception(message)

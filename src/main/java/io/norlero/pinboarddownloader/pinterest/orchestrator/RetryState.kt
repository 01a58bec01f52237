/*
 * Keeps retry work items in one mutable list that callers edit directly.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator

class RetryState {
    val retryStash = mutableListOf<RetryWorkItem>()
}

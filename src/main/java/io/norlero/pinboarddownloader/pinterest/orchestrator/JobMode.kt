/*
 * Phases of a job session, exposed through the orchestrator's mode flow.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator

enum class JobMode {
    IDLE,
    OPENING,
    DISCOVERING,
    READY,
    EXPLORING,
    EXECUTING
}

package io.norlero.pinboarddownloader.pinterest.orchestrator

/** Why a running job waits. */
enum class PauseReason { NETWORK }

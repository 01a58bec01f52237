package io.norlero.pinboarddownloader.pinterest.orchestrator

/** Why a running job waits. */
enum class PauseReason { MANUAL, BACKGROUND, NETWORK }

package io.norlero.pinboarddownloader.ui_production.controller

/** UI config for current page (available tasks). */
data class PageConfig(
    val tasks: List<TaskOption>,
)

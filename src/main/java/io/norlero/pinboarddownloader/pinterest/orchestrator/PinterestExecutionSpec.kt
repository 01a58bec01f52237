/*
 * Bundles the task, download options and base path that startRun receives.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator

import io.norlero.pinboarddownloader.pinterest.PinterestDownloadOptions

data class PinterestExecutionSpec(
    val task: PinterestTaskSpec,
    val options: PinterestDownloadOptions,
    val basePath: String
)

/*
 * Console message record whose tsMs defaults to System.currentTimeMillis() at construction.
 */
package io.norlero.webviewengine.model

data class WebConsoleEvent(
    val message: String,
    val sourceId: String?,
    val lineNumber: Int?,
    val level: WebConsoleLevel,
    val tsMs: Long = System.currentTimeMillis(),
)

/*
 * Declares four top-level boolean flags: two set to true, two to false.
 */
package io.norlero.pinboarddownloader

val enable_sandbox_purches = true

val f_e = false

val f_u = false

val enable_templates_open_fallback_to_webview = true

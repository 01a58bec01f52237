/*
 * Holds fixed user-facing texts kept in code, such as the Stop label.
 */
package io.norlero.pinboarddownloader

/** Fixed texts that are not string resources. */
object ITxt {
    const val button_stop = "Stop"
}

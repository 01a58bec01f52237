/*
 * Lists the image quality levels, declared from highest to lowest.
 */
package io.norlero.pinboarddownloader.pinterest

enum class ImageQuality { HIGHEST, HIGH, MEDIUM, LOW }

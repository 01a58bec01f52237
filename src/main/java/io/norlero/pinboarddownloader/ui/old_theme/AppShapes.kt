/*
 * Gives Material 3 rounded corners of 6, 10 and 16 dp for small, medium and large shapes; other
 * sizes keep the Shapes defaults.
 */
package io.norlero.pinboarddownloader.ui.old_theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val AppShapes = Shapes(
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(10.dp),
    large = RoundedCornerShape(16.dp)
)

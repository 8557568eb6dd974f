/*
 * A container color and an accent color; private, so used only within this file.
 */
package id.torledex.exam.ui.exam

import androidx.compose.ui.graphics.Color

private data class MatchingPairStyle(
    val containerColor: Color,
    val accentColor: Color
)

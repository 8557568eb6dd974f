/*
 * Fixed ARGB colours, each written as 0xAARRGGBB with full opacity.
 */
package id.torledex.exam.ui.theme

import androidx.compose.ui.graphics.Color

val indigo50 = Color(0xFFEEF2FF)
val indigo600 = Color(0xFF4F46E5)
val red50 = Color(0xFFFEF2F2)
val red600 = Color(0xFFDC2626)
val slate500 = Color(0xFF64748B)

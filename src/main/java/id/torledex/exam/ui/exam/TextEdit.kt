/*
 * Holds a string together with a cursor index; being private, the type is visible only inside this
 * file.
 */
package id.torledex.exam.ui.exam

private data class TextEdit(
    val text: String,
    val cursor: Int,
)

/*
 * Checks that a trimmed string splits on '|' into exactly two non-blank parts.
 */
package id.torledex.exam.data.model

fun String.isValidMobileAuthToken(): Boolean {
    val parts = trim().split('|')

    // For example, "a|b" passes, while "a|" and "a|b|c" fail.
    return parts.size == 2 && parts.all { it.isNotBlank() }
}

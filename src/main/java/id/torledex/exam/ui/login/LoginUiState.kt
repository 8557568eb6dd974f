/*
 * Immutable snapshot of the login form: exam number, password, progress flag and error text.
 */
package id.torledex.exam.ui.login

data class LoginUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val noUjian: String = "",
    val password: String = "",
)

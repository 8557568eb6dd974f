/*
 * Holds the login form in one StateFlow and turns user input into repository login calls. Field
 * edits copy the state and clear any shown error. Both login actions check their input and the
 * loading flag, then set loading and call the repository inside viewModelScope. Afterwards they
 * clear loading and either store a failure message or, for manual login only, blank the password.
 */
package id.torledex.exam.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.torledex.exam.data.repository.ExamRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(
    private val repository: ExamRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    fun onNoUjianChange(value: String) {
        _uiState.update { it.copy(noUjian = value, error = null) }
    }

    fun onPasswordChange(value: String) {
        _uiState.update { it.copy(password = value, error = null) }
    }

    fun loginManual() {
        val state = _uiState.value
        // Only the exam number is trimmed, so spaces in the password are sent exactly as typed.
        val noUjian = state.noUjian.trim()
        val password = state.password
        // Blank input is dropped without setting an error, and the loading check keeps a second
        // tap from starting another login while one is running.
        if (noUjian.isBlank() || password.isBlank() || state.loading) return

        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null) }
            runCatching {
                repository.loginManual(noUjian, password)
            }.onSuccess {
                // The password is wiped after success so it does not stay in state, while the exam
                // number is kept.
                _uiState.update { it.copy(loading = false, password = "") }
            }.onFailure { error ->
                _uiState.update { it.copy(loading = false, error = error.loginErrorMessage()) }
            }
        }
    }

    fun loginWithQr(payload: String) {
        val safePayload = payload.trim()
        if (safePayload.isBlank() || _uiState.value.loading) return

        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null) }
            runCatching {
                repository.loginWithQr(safePayload)
            }.onSuccess {
                _uiState.update { it.copy(loading = false) }
            }.onFailure { error ->
                _uiState.update { it.copy(loading = false, error = error.loginErrorMessage()) }
            }
        }
    }

    fun changeServer() {
        viewModelScope.launch {
            // Unlike the login calls, this has no loading check and no runCatching around it.
            repository.changeServer()
        }
    }

    private fun Throwable.loginErrorMessage(): String {
        // A null or blank exception message falls back to the fixed text, so an exception with an
        // empty message shows "Login gagal".
        return message?.takeIf { it.isNotBlank() } ?: "Login gagal"
    }
}

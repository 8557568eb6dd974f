/*
 * Holds the setup screen's server address as the user types it and, on save, has the repository
 * test and store that address. A loading flag is set while the call runs, and an error message is
 * set if it throws. Leaving the screen is up to whatever observes the stored server config.
 */
package id.torledex.exam.ui.setup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.torledex.exam.data.repository.ExamRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class SetupUiState(
    val baseUrl: String = "",
    val loading: Boolean = false,
    val error: String? = null,
)

class SetupViewModel(
    private val repository: ExamRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(SetupUiState())
    val uiState: StateFlow<SetupUiState> = _uiState.asStateFlow()

    fun onBaseUrlChange(value: String) {
        _uiState.update { it.copy(baseUrl = value, error = null) }
    }

    fun save() {
        val state = _uiState.value
        // Calls are ignored while a save is running or the address is blank. The address is
        // captured here and trimmed only when sent, so the field keeps what was typed.
        if (state.loading || state.baseUrl.isBlank()) return

        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null) }
            runCatching {
                repository.testAndSaveServer(state.baseUrl.trim())
            }.onSuccess {
                // The saved server config flow changes, so the app leaves this screen by itself.
                _uiState.update { it.copy(loading = false) }
            }.onFailure { error ->
                val message = error.message?.takeIf { it.isNotBlank() } ?: "Server tidak dapat dijangkau"
                _uiState.update { it.copy(loading = false, error = message) }
            }
        }
    }
}

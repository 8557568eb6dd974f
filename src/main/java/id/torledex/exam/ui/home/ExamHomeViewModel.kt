/*
 * Holds the state of the exam home screen and drives it through ExamRepository calls. Each action
 * launches a coroutine in viewModelScope that sets a busy flag in the single ExamHomeUiState flow,
 * calls the repository, and then writes either the result or an error message. When
 * clearSessionIfAccessExpired returns true for a failure, the handler returns at once and leaves
 * the state unchanged. start triggers the first load and refresh reloads. A schedule may pass
 * through a token dialog before startSchedule runs, and startSelectedExam calls startUjianTime and
 * invokes its callback on success.
 */
package id.torledex.exam.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.torledex.exam.data.model.JadwalDto
import id.torledex.exam.data.repository.ExamRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ExamHomeViewModel(
    private val repository: ExamRepository,
) : ViewModel() {
    /**
     * Makes start run only once per ViewModel; logout sets it back to false so the next start
     * loads again.
     */
    private var started = false
    private val _uiState = MutableStateFlow(ExamHomeUiState())
    val uiState: StateFlow<ExamHomeUiState> = _uiState.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    loading = true,
                    error = null,
                )
            }
            // Show the stored participant while the home data is loading.
            repository.session.first()?.let { session ->
                _uiState.update { it.copy(participant = session.participant) }
            }
            // Any exception from loadExamHome is caught here, so a failed load becomes an error
            // message rather than a crash.
            runCatching { repository.loadExamHome() }
                .onSuccess { home ->
                    _uiState.update {
                        // selectedSchedule is reset on every successful load, so a schedule chosen
                        // before a reload is no longer selected.
                        it.copy(
                            loading = false,
                            participant = home.participant,
                            activeExam = home.activeExam,
                            schedules = home.schedules,
                            results = home.results,
                            selectedSchedule = null,
                        )
                    }
                }
                .onFailure { error ->
                    // An expired session is cleared by the repository; no error is shown then.
                    if (repository.clearSessionIfAccessExpired(error)) return@launch
                    _uiState.update {
                        it.copy(
                            loading = false,
                            error = error.message ?: "Gagal memuat data ujian",
                        )
                    }
                }
        }
    }

    fun start() {
        if (started) return
        started = true
        refresh()
    }

    fun selectSchedule(schedule: JadwalDto) {
        // A schedule that needs a token opens the dialog with an empty input and no message
        // instead of starting it; other schedules start with an empty token.
        if (schedule.requiresToken()) {
            _uiState.update { it.copy(error = null, tokenDialogSchedule = schedule, tokenInput = "", tokenErrorMessage = null) }
            return
        }
        startSchedule(schedule, "")
    }

    fun onTokenInputChange(value: String) {
        _uiState.update { it.copy(error = null, tokenInput = value, tokenErrorMessage = null) }
    }

    fun dismissTokenDialog() {
        _uiState.update { it.copy(error = null, tokenDialogSchedule = null, tokenInput = "", tokenErrorMessage = null) }
    }

    fun confirmTokenSchedule() {
        val state = _uiState.value
        val schedule = state.tokenDialogSchedule ?: return
        // The input is trimmed, so an entry of only spaces counts as blank and shows the
        // required-token message without calling the repository.
        val token = state.tokenInput.trim()
        if (token.isBlank()) {
            _uiState.update { it.copy(tokenErrorMessage = "Token ujian wajib diisi") }
            return
        }
        startSchedule(schedule, token)
    }

    private fun startSchedule(
        schedule: JadwalDto,
        token: String,
    ) {
        viewModelScope.launch {
            // selectingScheduleId marks which schedule is being started until the call finishes.
            _uiState.update { it.copy(error = null, selectingScheduleId = schedule.id, tokenErrorMessage = null) }
            runCatching {
                repository.startUjian(schedule.id, token)
            }.onSuccess {
                _uiState.update {
                    it.copy(
                        selectedSchedule = schedule,
                        selectingScheduleId = null,
                        tokenDialogSchedule = null,
                        tokenInput = "",
                        tokenErrorMessage = null,
                    )
                }
            }.onFailure { error ->
                if (repository.clearSessionIfAccessExpired(error)) return@launch
                val message = error.message ?: "Gagal memilih ujian"
                _uiState.update {
                    // While the dialog is still open for this same schedule, the failure shows as
                    // the dialog's token message, so a wrong token keeps the dialog open.
                    // Otherwise it shows as the general error.
                    if (it.tokenDialogSchedule?.id == schedule.id) {
                        it.copy(error = null, selectingScheduleId = null, tokenErrorMessage = message)
                    } else {
                        it.copy(selectingScheduleId = null, error = message)
                    }
                }
            }
        }
    }

    fun startSelectedExam(onStarted: () -> Unit) {
        // Ignores repeated calls while a start is running; the flag is read before the coroutine
        // sets it.
        if (_uiState.value.startingExam) return
        viewModelScope.launch {
            _uiState.update { it.copy(startingExam = true, error = null) }
            runCatching {
                repository.startUjianTime()
            }.onSuccess {
                _uiState.update { it.copy(startingExam = false) }
                // The callback runs only after startUjianTime succeeds and startingExam has been
                // cleared.
                onStarted()
            }.onFailure { error ->
                if (repository.clearSessionIfAccessExpired(error)) return@launch
                _uiState.update {
                    it.copy(
                        startingExam = false,
                        error = error.message ?: "Gagal memulai ujian",
                    )
                }
            }
        }
    }

    fun logout() {
        if (_uiState.value.loggingOut) return
        viewModelScope.launch {
            _uiState.update { it.copy(loggingOut = true, error = null) }
            runCatching { repository.logout() }
                .onSuccess {
                    // Replacing the whole state with defaults drops the participant, the
                    // schedules, the results and any dialog.
                    started = false
                    _uiState.value = ExamHomeUiState()
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            loggingOut = false,
                            error = error.message ?: "Gagal logout",
                        )
                    }
                }
        }
    }

    fun changeServer() {
        viewModelScope.launch {
            // Nothing in uiState changes here, and the call is not wrapped in runCatching.
            repository.changeServer()
        }
    }
}

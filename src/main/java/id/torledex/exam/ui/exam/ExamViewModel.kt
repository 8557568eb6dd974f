/*
 * Runs one exam sitting and publishes its progress as a single state flow. It copies repository
 * flows into that state for its whole life. start loads the session, server config and exam, then
 * starts the answer observer, the countdown and the periodic server check. Those three jobs are
 * kept in fields, and each starter cancels the job it replaces. A block, a finished submission or
 * a stop from the server halts the jobs, and most actions then do nothing; when the countdown
 * reaches zero, the answers are submitted.
 */
package id.torledex.exam.ui.exam

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.torledex.exam.data.model.ActiveExamDto
import id.torledex.exam.data.model.ExamDto
import id.torledex.exam.data.model.SecurityEventType
import id.torledex.exam.data.repository.ExamRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement


/**
 * Delay between server checks of the active exam: 45,000 ms, which is 45 seconds.
 */
private val ExamStateHeartbeatMillis = 45_000L

class ExamViewModel(
    private val repository: ExamRepository,
) : ViewModel() {
    /**
     * Written through update so that concurrent coroutines each apply their change to the latest
     * state; only a successful logout assigns a fresh value directly.
     */
    private val _uiState = MutableStateFlow(ExamUiState())
    val uiState: StateFlow<ExamUiState> = _uiState.asStateFlow()
    /**
     * Each job field stays null until its job is first launched, and is never set back to null
     * after a cancel.
     */
    private var timer: Job? = null
    private var answerObserver: Job? = null
    private var examStateHeartbeat: Job? = null
    /**
     * Set when start runs and cleared only by a successful logout, so start runs once per login.
     */
    private var started = false

    init {
        // These four collectors run for as long as the view model lives, whether or not start has
        // been called.
        viewModelScope.launch {
            repository.realtimeState.collect { realtimeState ->
                _uiState.update { it.copy(realtimeState = realtimeState) }
            }
        }

        viewModelScope.launch {
            repository.internetAvailability.collect { available ->
                _uiState.update { it.copy(internetAvailable = available) }
            }
        }

        viewModelScope.launch {
            repository.ujianActivityBlock.collect { block ->
                if (block == null) {
                    // Lifting a block only clears the field; the countdown and heartbeat stay
                    // stopped until start or refresh launches them again.
                    _uiState.update { it.copy(blocked = null) }
                } else {
                    // A block stops the countdown and the server check but leaves the answer
                    // observer running. It also clears busy flags and errors, so the block is all
                    // the screen shows.
                    timer?.cancel()
                    examStateHeartbeat?.cancel()
                    _uiState.update {
                        it.copy(
                            loading = false,
                            refreshing = false,
                            submitting = false,
                            error = null,
                            submitError = null,
                            blocked = block,
                        )
                    }
                }
            }
        }

        viewModelScope.launch {
            repository.examSecurityNotices.collect { notices ->
                _uiState.update { it.copy(securityNotices = notices) }
            }
        }
    }

    fun start() {
        if (started) return
        started = true
        viewModelScope.launch {
            // Leftover blocks are cleared before loading, so the block collector does not
            // reinstate an old block over the new attempt.
            repository.clearUjianActivityBlock()
            _uiState.update {
                it.copy(
                    loading = true,
                    refreshing = false,
                    error = null,
                    submitError = null,
                    blocked = null,
                    systemExitMessage = null,
                )
            }
            // Any exception in these four steps goes to onFailure, including the missing-session
            // case thrown by error().
            runCatching {
                val session = repository.session.first() ?: error("Sesi ujian belum tersedia")
                val cfg = repository.serverConfig.first()
                val exam = repository.loadExam()
                repository.connectRealtime(exam.id)
                Triple(session, exam, cfg?.baseUrl)
            }.onSuccess { (session, exam, baseUrl) ->
                val remaining = exam.remainingSeconds ?: exam.durationMinutes * 60
                _uiState.update {
                    it.copy(
                        loading = false,
                        exam = exam,
                        participant = session.participant,
                        serverBaseUrl = baseUrl,
                        authToken = session.token,
                        remainingSeconds = remaining,
                        internetAvailable = repository.isInternetAvailable(),
                    )
                }
                // Order matters here: answers are observed and the countdown starts only after the
                // state holds the exam. The opening event is reported last.
                observeAnswers(session.examSessionId)
                startTimer(remaining)
                startExamStateHeartbeat()
                reportExamOpened()
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        loading = false,
                        error = error.message ?: "Gagal memuat ujian",
                    )
                }
            }
        }
    }

    /**
     * Does nothing while another load, refresh or submit is running, or once the exam is blocked,
     * completed or stopped by the system.
     */
    fun refresh() {
        val state = uiState.value
        if (
            state.loading ||
            state.refreshing ||
            state.submitting ||
            state.blocked != null ||
            state.completionMessage != null ||
            state.systemExitMessage != null
        ) {
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    refreshing = true,
                    error = null,
                    submitError = null,
                )
            }
            runCatching {
                val session = repository.session.first() ?: error("Sesi ujian belum tersedia")
                val cfg = repository.serverConfig.first()
                val exam = repository.loadExam()
                repository.connectRealtime(exam.id)
                Triple(session, exam, cfg?.baseUrl)
            }.onSuccess { (session, exam, baseUrl) ->
                val current = uiState.value
                // Fallback chain: the server value, else the running countdown if it is above
                // zero, else the full duration. With the server value null and 120 seconds left,
                // it stays 120; with 0 left and 60 minutes, it becomes 3600.
                val remaining = exam.remainingSeconds
                    ?: current.remainingSeconds.takeIf { it > 0 }
                    ?: exam.durationMinutes * 60
                // Keeps the current position valid after the question list changes: index 5 with 3
                // questions becomes 2, and an empty list gives bounds 0..0, so the index is 0.
                val currentIndex = current.currentQuestionIndex.coerceIn(0, (exam.questions.size - 1).coerceAtLeast(0))
                _uiState.update {
                    it.copy(
                        refreshing = false,
                        error = null,
                        exam = exam,
                        participant = session.participant,
                        serverBaseUrl = baseUrl,
                        authToken = session.token,
                        currentQuestionIndex = currentIndex,
                        remainingSeconds = remaining,
                        internetAvailable = repository.isInternetAvailable(),
                    )
                }
                // Refresh restarts the countdown and heartbeat but keeps the existing answer
                // observer and reports no new opening event. After a failed first load no
                // observer runs yet, so it starts here.
                if (answerObserver == null) observeAnswers(session.examSessionId)
                startTimer(remaining)
                startExamStateHeartbeat()
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        refreshing = false,
                        error = error.message ?: "Gagal memuat ulang ujian",
                    )
                }
            }
        }
    }

    /**
     * Indexes outside the question list are ignored, so previous at the first question and next at
     * the last do nothing.
     */
    fun selectQuestion(index: Int) {
        if (uiState.value.blocked != null) return
        val exam = uiState.value.exam ?: return
        if (index in exam.questions.indices) {
            _uiState.update { it.copy(currentQuestionIndex = index) }
        }
    }

    fun previousQuestion() = selectQuestion(uiState.value.currentQuestionIndex - 1)

    fun nextQuestion() = selectQuestion(uiState.value.currentQuestionIndex + 1)

    /**
     * Runs without waiting for the result, and a failure is not shown in the state; the answers
     * map changes only through the answer observer.
     */
    fun saveAnswer(questionId: String, answer: JsonElement) {
        if (uiState.value.blocked != null) return
        viewModelScope.launch {
            repository.saveAnswer(questionId, answer)
        }
    }

    fun submit() {
        // Guards against a second submit while one is running; this includes the one the countdown
        // makes when it reaches zero.
        if (uiState.value.submitting || uiState.value.blocked != null) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    refreshing = false,
                    submitting = true,
                    error = null,
                    submitError = null,
                )
            }
            // The message from the repository becomes completionMessage, which marks the exam
            // finished for refresh, logout and the server check.
            runCatching { repository.submitExam() }
                .onSuccess { message ->
                    timer?.cancel()
                    answerObserver?.cancel()
                    examStateHeartbeat?.cancel()
                    _uiState.update {
                        it.copy(
                            submitting = false,
                            error = null,
                            submitError = null,
                            completionMessage = message,
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        // On failure the countdown, observer and heartbeat keep running. The error
                        // goes to submitError, which clearSubmitError dismisses without touching
                        // error.
                        it.copy(
                            submitting = false,
                            submitError = error.message ?: "Gagal mengirim jawaban",
                        )
                    }
                }
        }
    }

    fun clearSubmitError() {
        _uiState.update { it.copy(submitError = null) }
    }

    fun logout() {
        if (uiState.value.loggingOut) return
        val currentState = uiState.value
        // A participant logout event is reported only when an exam is loaded and has not finished,
        // been blocked or been stopped by the system.
        val shouldReportParticipantLogout = currentState.exam != null &&
            currentState.completionMessage == null &&
            currentState.blocked == null &&
            currentState.systemExitMessage == null
        viewModelScope.launch {
            _uiState.update { it.copy(loggingOut = true, error = null, submitError = null) }
            // The report and the logout share one runCatching. If the report throws, logout is not
            // attempted and the failure is shown as error.
            runCatching {
                if (shouldReportParticipantLogout) {
                    repository.reportSecurityEvent(
                        SecurityEventType.LOG_OUT,
                        "Peserta klik logout saat ujian masih berlangsung",
                    )
                }
                repository.logout()
            }.onSuccess {
                timer?.cancel()
                answerObserver?.cancel()
                examStateHeartbeat?.cancel()
                repository.clearUjianActivityBlock()
                // Resetting started and the whole state lets a later start begin from scratch,
                // without the previous token, exam or answers.
                started = false
                _uiState.value = ExamUiState()
            }.onFailure { error ->
                _uiState.update { it.copy(loggingOut = false, error = error.message ?: "Gagal logout") }
            }
        }
    }

    fun reportNavigationAttempt() {
        // Once blocked, navigation attempts are no longer reported.
        if (uiState.value.blocked != null) return
        viewModelScope.launch {
            repository.reportSecurityEvent(SecurityEventType.NAVIGATION_ATTEMPT, "Back navigation blocked during exam")
        }
    }

    private fun reportExamOpened() {
        viewModelScope.launch {
            repository.reportSecurityEvent(SecurityEventType.APP_RESUMED, "Peserta membuka halaman soal ujian")
        }
    }

    private fun observeAnswers(examSessionId: String) {
        // Cancels any earlier collector, so only one writes answers into the state.
        answerObserver?.cancel()
        answerObserver = viewModelScope.launch {
            repository.observeAnswers(examSessionId).collect { answers ->
                _uiState.update { it.copy(answers = answers) }
            }
        }
    }

    /**
     * Counts down in one-second steps from the given total, publishing each value: 3 becomes 2, 1
     * and 0 over about three seconds, and then it submits. A total of 0 or less submits at once.
     */
    private fun startTimer(totalSeconds: Int) {
        timer?.cancel()
        timer = viewModelScope.launch {
            var remaining = totalSeconds
            while (remaining > 0) {
                // When the job is cancelled, delay throws, so a cancelled countdown never reaches
                // submit.
                delay(1_000)
                remaining--
                _uiState.update { it.copy(remainingSeconds = remaining) }
            }
            // submit applies its own guards, so this does nothing if a submission is already
            // running or the exam is blocked.
            submit()
        }
    }

    // Periodically checks that the server still reports this exam as the active one.
    private fun startExamStateHeartbeat() {
        // The first check happens one full interval after starting, not immediately.
        examStateHeartbeat?.cancel()
        examStateHeartbeat = viewModelScope.launch {
            // The loop ends only when the job is cancelled.
            while (true) {
                delay(ExamStateHeartbeatMillis)
                verifyUjianState()
            }
        }
    }

    private suspend fun verifyUjianState() {
        val state = _uiState.value
        // Checks are skipped without an exam, and also while submitting or once the exam is
        // blocked, completed or stopped.
        val currentExam = state.exam ?: return
        if (
            state.blocked != null ||
            state.completionMessage != null ||
            state.systemExitMessage != null ||
            state.submitting
        ) {
            return
        }

        // The server's view of the active exam is compared with the loaded one; a mismatch ends
        // the exam from the system side.
        runCatching { repository.loadUjianState() }
            .onSuccess { activeExam ->
                if (!isCurrentWorkingExam(activeExam, currentExam)) {
                    stopExamFromSystem(activeExam.toSystemExitMessage(currentExam))
                }
            }
            .onFailure { error ->
                if (repository.clearSessionIfAccessExpired(error)) {
                    timer?.cancel()
                    answerObserver?.cancel()
                    examStateHeartbeat?.cancel()
                }
            }
    }

    /**
     * Sets systemExitMessage and clears blocked, so the system stop replaces any block. It also
     * stops all jobs and clears the security notices held by the repository.
     */
    private fun stopExamFromSystem(message: String) {
        timer?.cancel()
        answerObserver?.cancel()
        examStateHeartbeat?.cancel()
        repository.clearExamSecurityNotices()
        _uiState.update {
            it.copy(
                loading = false,
                refreshing = false,
                submitting = false,
                error = null,
                submitError = null,
                blocked = null,
                systemExitMessage = message,
            )
        }
    }

    private fun isCurrentWorkingExam(activeExam: ActiveExamDto?, currentExam: ExamDto): Boolean {
        // Only an active record with status 3 counts. Schedule ids are compared only when both are
        // present, so a missing id on either side counts as a match.
        if (activeExam == null || activeExam.statusUjian != 3) return false
        val activeJadwalId = activeExam.jadwalId
        val currentJadwalId = currentExam.jadwalId
        return activeJadwalId == null || currentJadwalId == null || activeJadwalId == currentJadwalId
    }

    /**
     * Checks the same conditions as isCurrentWorkingExam, in the same order, to choose the message
     * shown to the participant.
     */
    private fun ActiveExamDto?.toSystemExitMessage(currentExam: ExamDto): String {
        if (this == null) return "Ujian tidak lagi aktif di sistem. Silakan kembali ke Beranda Ujian."
        if (statusUjian != 3) {
            return "Ujian telah dihentikan atau diubah oleh sistem. Status ujian saat ini: $statusUjian."
        }
        val activeJadwalId = jadwalId
        val currentJadwalId = currentExam.jadwalId
        if (activeJadwalId != null && currentJadwalId != null && activeJadwalId != currentJadwalId) {
            return "Ujian aktif berubah. Silakan kembali ke Beranda Ujian untuk memuat data terbaru."
        }
        return "Ujian tidak lagi aktif di sistem. Silakan kembali ke Beranda Ujian."
    }
}

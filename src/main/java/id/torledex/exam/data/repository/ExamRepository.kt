/*
 * Connects the exam screens to three places: a configurable HTTP backend, the local database and a
 * realtime client. It covers choosing a server, logging in and out, loading the home data and the
 * exam, saving answers, submitting, and reporting security activity. Authenticated calls resolve
 * the API through api() and usually pass requireSession() first. Each raw body is read as a string
 * and given to a parse function for that endpoint, which checks the HTTP code and the success and
 * error flags, maps the JSON by hand, and throws IllegalStateException with a server or fallback
 * message. Answers and security events are stored locally before they are sent, and whatever stays
 * unsent is retried by syncPendingNow or SyncScheduler. The exam key, schedule id, pending out
 * counter and throttle maps are shared by loadExam, the active-exam loads and reportSecurityEvent,
 * so loadExam must bind an exam before any event reaches the backend.
 */
package id.torledex.exam.data.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.util.Log
import id.torledex.exam.data.config.AuthSessionMissingException
import id.torledex.exam.data.config.ServerConfig
import id.torledex.exam.data.config.ServerConfigStore
import id.torledex.exam.data.config.SessionStore
import id.torledex.exam.data.local.AnswerEntity
import id.torledex.exam.data.local.AppDatabase
import id.torledex.exam.data.local.SecurityEventEntity
import id.torledex.exam.data.model.ActiveExamDto
import id.torledex.exam.data.model.AnswerPayload
import id.torledex.exam.data.model.AuthSession
import id.torledex.exam.data.model.ExamDto
import id.torledex.exam.data.model.ExamHomeData
import id.torledex.exam.data.model.ExamResultDto
import id.torledex.exam.data.model.ExamSecurityNotice
import id.torledex.exam.data.model.JadwalDto
import id.torledex.exam.data.model.JadwalPesertaResponse
import id.torledex.exam.data.model.JadwalSettingDto
import id.torledex.exam.data.model.LoginQrPayload
import id.torledex.exam.data.model.LoginRequest
import id.torledex.exam.data.model.LoginResponse
import id.torledex.exam.data.model.ManualLoginRequest
import id.torledex.exam.data.model.MediaDto
import id.torledex.exam.data.model.MediaType
import id.torledex.exam.data.model.OptionDto
import id.torledex.exam.data.model.QuestionDto
import id.torledex.exam.data.model.QuestionType
import id.torledex.exam.data.model.SecurityEventType
import id.torledex.exam.data.model.StartUjianRequest
import id.torledex.exam.data.model.UjianActivityBlockState
import id.torledex.exam.data.model.UjianActivityRequest
import id.torledex.exam.data.model.isValidMobileAuthToken
import id.torledex.exam.data.remote.ApiProvider
import id.torledex.exam.data.remote.ExamApi
import id.torledex.exam.data.remote.RealtimeClient
import id.torledex.exam.data.remote.RealtimeState
import id.torledex.exam.data.sync.SyncScheduler
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import retrofit2.HttpException


/**
 * Apart from the stores, the database and the clients, all state lives in the in-memory fields
 * below. Throttling, notice counts and the bound exam key therefore apply only within one
 * instance, and they reset when the instance is recreated.
 */
class ExamRepository(
    private val appContext: Context,
    private val serverConfigStore: ServerConfigStore,
    private val sessionStore: SessionStore,
    private val database: AppDatabase,
    private val apiProvider: ApiProvider,
    val realtimeClient: RealtimeClient,
) {
    /**
     * ignoreUnknownKeys lets LoginResponse, JadwalPesertaResponse and the other decoded DTOs
     * accept bodies that carry extra fields. encodeDefaults makes encodeToString write properties
     * that still hold their default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    val serverConfig: Flow<ServerConfig?> = serverConfigStore.config
    val session: Flow<AuthSession?> = sessionStore.session
    val realtimeState: StateFlow<RealtimeState> = realtimeClient.state
    /**
     * Set whenever an active-exam state or an activity response reports the participant as
     * blocked. It goes back to null only through clearUjianActivityBlock, which runs on login,
     * logout, server change and expired access.
     */
    private val _ujianActivityBlock = MutableStateFlow<UjianActivityBlockState?>(null)
    val ujianActivityBlock: StateFlow<UjianActivityBlockState?> = _ujianActivityBlock.asStateFlow()
    /**
     * Newest notice first, at most one entry per SecurityEventType, capped at
     * SECURITY_NOTICE_LIMIT entries by recordExamSecurityNotice and applyServerOutUjianCounter.
     */
    private val _examSecurityNotices = MutableStateFlow<List<ExamSecurityNotice>>(emptyList())
    val examSecurityNotices: StateFlow<List<ExamSecurityNotice>> = _examSecurityNotices.asStateFlow()
    private val activityThrottleLock = Any()
    /**
     * Keyed by the activity type string, not the enum. MULTI_WINDOW_DETECTED therefore throttles
     * "SPLIT_SCREEN" and "MULTI_WINDOW" separately. Reads and writes happen only under
     * activityThrottleLock.
     */
    private val activityLastSentAt = mutableMapOf<String, Long>()
    private val securityNoticeThrottleLock = Any()
    private val securityNoticeLastShownAt = mutableMapOf<SecurityEventType, Long>()
    /**
     * Holds the exam id bound by loadExam. It is also the examSessionId under which security
     * events are stored and synced. While it is null, no notices are recorded and
     * reportSecurityEvent and syncPendingNow send no activity.
     */
    private var securityNoticeExamKey: String? = null
    private var securityNoticeJadwalId: String? = null
    /**
     * Taken from the latest live active exam and kept until bindExamSecurityNotices can apply the
     * out counter to the exam that loadExam returns.
     */
    private var pendingActiveExamJadwalId: String? = null
    private var pendingActiveExamOutUjianCounter: Int? = null

    // Emits whether a validated internet connection is available, updated on default-network changes.
    val internetAvailability: Flow<Boolean> = callbackFlow {
        // The safe cast yields null when the service is unavailable. The flow then emits false
        // once and closes.
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivityManager == null) {
            trySend(false)
            close()
            // callbackFlow requires awaitClose even after close(). The block is empty here because
            // no callback was registered.
            awaitClose { }
            return@callbackFlow
        }

        val callback = InternetAvailabilityCallback(this, this@ExamRepository)
        // The current state is emitted before registering, so collectors get a value even if no
        // network change ever fires.
        trySend(isInternetAvailable())
        // If registration throws, the flow closes right after the initial value instead of waiting
        // for updates.
        val registered = runCatching { connectivityManager.registerDefaultNetworkCallback(callback) }.isSuccess
        if (!registered) {
            close()
        }
        // Unregisters only a callback that was actually registered. Any exception from
        // unregistering is swallowed.
        awaitClose {
            if (registered) {
                runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            }
        }
    }.distinctUntilChanged()

    val deviceId: String by lazy {
        // ANDROID_ID is read once per instance. A null result becomes "unknown-device", and that
        // value is sent with every answer payload and stored with every security event.
        Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown-device"
    }

    fun clearUjianActivityBlock() {
        _ujianActivityBlock.value = null
    }

    /**
     * Resets the notice list and all exam-binding state. Until loadExam binds an exam again,
     * reportSecurityEvent records no notice and sends nothing, and syncPendingNow skips the
     * activity step.
     */
    fun clearExamSecurityNotices() {
        _examSecurityNotices.value = emptyList()
        securityNoticeExamKey = null
        securityNoticeJadwalId = null
        pendingActiveExamJadwalId = null
        pendingActiveExamOutUjianCounter = null
        synchronized(securityNoticeThrottleLock) {
            securityNoticeLastShownAt.clear()
        }
    }

    /**
     * A synchronous snapshot that returns false when the manager, the active network or its
     * capabilities are missing. Otherwise the answer comes from isValidatedInternet.
     */
    fun isInternetAvailable(): Boolean {
        val connectivityManager =
            appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.isValidatedInternet()
    }

    /**
     * Normalizes the URL and calls health on it. The URL is saved only when parseHealthResponse
     * does not throw, so a server that fails the check never replaces the stored config.
     */
    suspend fun testAndSaveServer(baseUrl: String) {
        val normalizedUrl = serverConfigStore.normalizeBaseUrl(baseUrl)
        val api = apiProvider.api(normalizedUrl)
        val response = api.health()
        parseHealthResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
        serverConfigStore.save(normalizedUrl)
    }

    suspend fun changeServer() {
        // Runs first because the remote logout needs the current config and session. Both stores
        // are cleared afterwards, and failures of the remote call are ignored.
        logoutCurrentSession()
        realtimeClient.disconnect()
        clearUjianActivityBlock()
        sessionStore.clear()
        serverConfigStore.clear()
    }


    /**
     * Returns true and wipes the session only for a missing session, AccessExpiredException or
     * HTTP 401. Any other error returns false and keeps the session.
     */
    suspend fun clearSessionIfAccessExpired(error: Throwable): Boolean {
        if (!error.isAccessExpired()) return false
        realtimeClient.disconnect()
        clearUjianActivityBlock()
        sessionStore.clear()
        return true
    }
    suspend fun loginWithQr(qrPayload: String): AuthSession {
        clearUjianActivityBlock()
        // api() is resolved before the QR text is parsed, so a missing server config fails before
        // any QR validation.
        val service = api()
        val payload = parseLoginQrPayload(qrPayload)
        val response = service.loginWithQr(
            LoginRequest(
                noUjian = payload.noUjian,
                mobileQrToken = payload.mobileQrToken
            )
        )
        val body = parseLoginResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
        // The session is saved only after parseLoginResponse accepted the body. A rejected login
        // leaves the stored session unchanged.
        return body.toAuthSession().also { sessionStore.save(it) }
    }

    suspend fun loginManual(noUjian: String, password: String): AuthSession {
        clearUjianActivityBlock()
        val service = api()
        val response = service.loginManual(ManualLoginRequest(noUjian = noUjian, password = password))
        // isManualLogin makes "loggedin" and the suspend statuses fail with specific messages even
        // when the HTTP code is 2xx or 4xx.
        val body = parseLoginResponse(response.code(), response.body()?.string(), response.errorBody()?.string(), isManualLogin = true)
        return body.toAuthSession().also { sessionStore.save(it) }
    }

    suspend fun logout() {
        // With no session, only the local cleanup below runs.
        val session = session.first()
        if (session != null) {
            // Pushes dirty answers but not activities. A failure here, or in the remote logout, is
            // ignored, and the session's local answers are deleted regardless.
            runCatching { syncPendingNow(includeActivities = false) }
            runCatching { api().logout(session.bearer()) }
            database.answerDao().deleteForSession(session.examSessionId)
        }
        realtimeClient.disconnect()
        clearUjianActivityBlock()
        sessionStore.clear()
    }

    suspend fun loadExamHome(): ExamHomeData {
        val session = requireSession()
        // The active exam is fetched first because its status decides whether schedules and
        // results are requested at all.
        val activeExam = loadActiveExam(session)
        // Schedules and results are skipped while the active exam has status 3.
        val loadScheduleItems = activeExam?.statusUjian != ACTIVE_EXAM_STATUS_LIVE
        // For example, an active exam with statusUjian 3 returns empty schedules and results
        // without calling either endpoint. A null active exam or any other status loads both.
        val loadLiveResults = activeExam?.statusUjian != ACTIVE_EXAM_STATUS_LIVE
        // Clears all notices when there is no live exam, and otherwise stores the pending out
        // counter for later binding.
        updateSecurityNoticesFromActiveExam(activeExam)
        return ExamHomeData(
            participant = session.participant,
            activeExam = activeExam,
            schedules = if (loadScheduleItems) {
                loadSchedules(session)
            } else {
                emptyList()
            },
            results = if (loadLiveResults) {
                loadExamResults(session)
            } else {
                emptyList()
            }
        )
    }


    suspend fun loadExam(): ExamDto {
        val activeSession = requireSession()
        // A backend offset error on the state check is tolerated and treated as "no active exam".
        val stateResult = runCatching { loadUjianState() }
        val stateException = stateResult.exceptionOrNull()
        // Any other failure of the state check aborts loadExam before authentication.
        if (stateException != null && !stateException.isBackendOffsetError()) {
            throw stateException
        }
        val activeExam = stateResult.getOrNull()
        // A blocked participant gets the block published and an exception carrying the reason. The
        // exam itself is never requested.
        val activityBlock = activeExam?.toUjianActivityBlockState()
        if (activityBlock != null) {
            _ujianActivityBlock.value = activityBlock
            throw IllegalStateException(activityBlock.reason)
        }

        // Runs before fetching the filled exam. It only throws on failure and reads nothing from
        // the participant data.
        authenticatePeserta(activeSession)
        // On a backend offset error, authenticate again and retry once.
        val exam = runCatching {
            loadFilledExam(activeSession)
        }.getOrElse { error ->
            if (!error.isBackendOffsetError()) {
                throw error
            }

            authenticatePeserta(activeSession)
            loadFilledExam(activeSession)
        }
        // Binding runs before hydration so that a switch to a different exam id clears the
        // previous notices first.
        bindExamSecurityNotices(exam)
        // Copies the server's saved answers into the local database, so observeAnswers shows them
        // when the exam opens.
        hydrateInitialAnswers(activeSession.examSessionId, exam)
        return exam
    }

    /**
     * Uses the session id as the fallback exam id and as the argument for MockExamData when the
     * endpoint is reported missing.
     */
    private suspend fun loadFilledExam(activeSession: AuthSession): ExamDto =
        api().getFilledUjian(activeSession.bearer()).let { response ->
            parseFilledUjianResponse(
                sessionId = activeSession.examSessionId,
                code = response.code(),
                body = response.body()?.string(),
                errorBody = response.errorBody()?.string(),
            )
        }

    suspend fun loadUjianState(): ActiveExamDto? {
        val activeSession = requireSession()
        val response = api().getUjianState(activeSession.bearer())
        val activeExam = parseActiveExamResponse(
            code = response.code(),
            body = response.body()?.string(),
            errorBody = response.errorBody()?.string(),
        )
        // Refreshes notices from the state response. A block found here is published, but an
        // existing block is never cleared by this call.
        updateSecurityNoticesFromActiveExam(activeExam)
        activeExam?.toUjianActivityBlockState()?.let { block ->
            _ujianActivityBlock.value = block
        }
        return activeExam
    }

    // Local answers marked dirty are never overwritten or deleted.
    private suspend fun hydrateInitialAnswers(sessionId: String, exam: ExamDto) {
        // For each question, the server answer is looked up by question id, which is the row id
        // parsed by toQuestionDto and toInitialAnswerPair. With no server answer, a clean local
        // row is deleted. With a server answer, a missing or clean local row is overwritten with
        // dirty false.
        exam.questions.forEach { question ->
            val initialAnswer = exam.initialAnswers[question.id]
            val local = database.answerDao().findForQuestion(sessionId, question.id)
            if (initialAnswer == null) {
                if (local != null && !local.dirty) database.answerDao().deleteForQuestion(sessionId, question.id)
            } else if (local?.dirty != true) {
                database.answerDao().upsert(
                    AnswerEntity(
                        examSessionId = sessionId,
                        questionId = question.id,
                        answerJson = json.encodeToString(JsonElement.serializer(), initialAnswer),
                        updatedAtEpochMillis = now(),
                        dirty = false,
                    ),
                )
            }
        }
    }

    /**
     * The participant validation result is discarded. Only its exceptions matter to loadExam.
     */
    private suspend fun authenticatePeserta(session: AuthSession) {
        val response = api().getPesertaAuthenticated(session.bearer())
        parsePesertaAuthenticatedResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
    }

    private suspend fun loadActiveExam(session: AuthSession): ActiveExamDto? {
        val response = api().getPesertaUjian(session.bearer())
        return parseActiveExamResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
    }

    /**
     * Sends the schedule id and the entered token. A blank 2xx body counts as success.
     */
    suspend fun startUjian(jadwalId: String, token: String) {
        val session = requireSession()
        val response = api().startUjian(session.bearer(), StartUjianRequest(jadwalId, token))
        parseStartUjianResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
    }

    private suspend fun loadSchedules(session: AuthSession): List<JadwalDto> {
        val response = api().getJadwalsPeserta(session.bearer())
        return parseSchedulesResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
    }

    private suspend fun loadExamResults(session: AuthSession): List<ExamResultDto> {
        val response = api().getUjianResults(session.bearer())
        return parseExamResultsResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
    }

    /**
     * Calls the start-time endpoint for the current session. It returns nothing and only throws on
     * failure.
     */
    suspend fun startUjianTime() {
        val session = requireSession()
        val response = api().startUjianTime(session.bearer())
        parseStartUjianTimeResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
    }

    /**
     * associate keeps the last entry per questionId, so if a session holds two rows for the same
     * question, the later one in the list wins. The map is rebuilt on every emission.
     */
    fun observeAnswers(examSessionId: String): Flow<Map<String, String>> =
        AnswersMapFlow(database.answerDao().observeForSession(examSessionId))


    suspend fun saveAnswer(questionId: String, answer: JsonElement) {
        val session = requireSession()
        // One timestamp feeds both the realtime payload and the stored row, so both carry the same
        // updatedAtEpochMillis.
        val payload = AnswerPayload(
            examSessionId = session.examSessionId,
            questionId = questionId,
            answer = answer,
            deviceId = deviceId,
            updatedAtEpochMillis = now(),
        )
        // The answer is stored with dirty set before any network call, so it survives when
        // both the realtime send and the API save fail.
        database.answerDao().upsert(
            AnswerEntity(
                examSessionId = session.examSessionId,
                questionId = questionId,
                answerJson = json.encodeToString(JsonElement.serializer(), answer),
                updatedAtEpochMillis = payload.updatedAtEpochMillis,
                dirty = true,
            ),
        )
        // A failed realtime send only schedules background sync. The direct API save below still
        // runs, so one answer can travel over both channels.
        if (!realtimeClient.sendAnswer(payload)) {
            SyncScheduler.enqueue(appContext)
        }

        // Any failure of the direct API save leaves the answer pending for background sync.
        runCatching {
            // The stored JSON answer is reshaped into the server's jawaban fields by
            // toUjianAnswerRequest before sending.
            api().saveUjianAnswer(session.bearer(), answer.toUjianAnswerRequest(questionId)).let {
                parseSaveUjianAnswerResponse(it.code(), it.body()?.string(), it.errorBody()?.string())
            }
            // The row is marked clean only after the call and its parse both succeed. Otherwise it
            // stays dirty for syncPendingNow.
            database.answerDao().markSynced(session.examSessionId, questionId)
        }.onFailure {
            SyncScheduler.enqueue(appContext)
        }
    }

    suspend fun submitExam(): String {
        val session = requireSession()
        // A server without the sync endpoint must not block submitting the exam.
        runCatching {
            syncPendingNow()
        }.onFailure { error ->
            if (!error.isMissingEndpoint()) throw error
        }
        // Any sync error other than a missing endpoint has already aborted the submit before this
        // call.
        val response = api().finishUjian(session.bearer())
        val message = parseFinishUjianResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
        // Local answers are deleted only after the server accepted the finish. A failed finish
        // keeps them for another attempt.
        database.answerDao().deleteForSession(session.examSessionId)
        realtimeClient.disconnect()
        // Unbinds the exam, so later security events stay local-only until another exam is loaded.
        clearExamSecurityNotices()
        return message
    }


    // ===================== Aktivitas Ujian / Security Event =====================

    suspend fun reportSecurityEvent(type: SecurityEventType, detail: String) {
        // One timestamp is used for the notice, both throttle checks and the stored event, so all
        // of them agree on the event time.
        val occurredAt = now()
        // A notice is recorded even for local-only types and before the session checks, so the
        // on-screen warnings do not depend on connectivity or login state.
        recordExamSecurityNotice(type, occurredAt)

        if (!type.shouldSendToBackend()) {
            Log.d(TAG, "Local-only activity ${type.name}: $detail")
            return
        }

        val currentSession = session.first()
        // The key comes from bindExamSecurityNotices. Without a loaded exam, nothing is stored or
        // sent.
        val examSession = securityNoticeExamKey
        if (currentSession == null) {
            Log.w(TAG, "Skip activity ${type.name}: no authenticated session")
            return
        }
        if (examSession == null) {
            Log.d(TAG, "Skip activity ${type.name}: no active exam key")
            return
        }

        val activityType = type.toUjianActivityType(detail)
        val activityDescription = type.toUjianActivityDescription(detail)
        // The in-memory throttle records the send time even when the duplicate check below then
        // skips the event.
        if (shouldThrottleActivity(activityType, type, occurredAt)) {
            Log.d(TAG, "Throttle activity $activityType")
            return
        }
        // The stored-event check also covers the window after the in-memory map was reset, for
        // example by clearExamSecurityNotices.
        if (hasRecentPersistedActivity(examSession, type, occurredAt)) {
            Log.d(TAG, "Skip duplicate activity $activityType")
            return
        }

        // The event is persisted unsynced before the network call, and the returned row id lets it
        // be marked synced afterwards.
        val localId = database.securityEventDao().insert(
            SecurityEventEntity(
                examSessionId = examSession,
                participantId = currentSession.participant.id,
                type = type.name,
                detail = detail,
                deviceId = deviceId,
                occurredAtEpochMillis = occurredAt,
                synced = false,
            ),
        )

        // A send failure is logged and swallowed. The event stays unsynced and background sync is
        // scheduled.
        val remoteSuccess = runCatching {
            Log.d(TAG, "Sending activity $activityType: $activityDescription")
            sendUjianActivity(currentSession, activityType, activityDescription, type)
            true
        }.onFailure {
            Log.w(TAG, "Failed to send activity ${type.name}: ${it.message}", it)
        }.getOrDefault(false)

        if (remoteSuccess) {
            database.securityEventDao().markSynced(localId)
        } else {
            SyncScheduler.enqueue(appContext)
        }
    }

    /**
     * Moving to a different exam id wipes the notices, the counters and the throttle map of the
     * previous exam before the new id and schedule are bound.
     */
    private fun bindExamSecurityNotices(exam: ExamDto) {
        if (securityNoticeExamKey != null && securityNoticeExamKey != exam.id) {
            clearExamSecurityNotices()
        }
        securityNoticeExamKey = exam.id
        securityNoticeJadwalId = exam.jadwalId
        applyPendingActiveExamCounter(exam)
    }

    /**
     * A null or non-live exam clears everything. A live exam stores its schedule id and any
     * positive out counter as pending, and applies the counter directly only when an exam is
     * already bound to a matching or unknown schedule.
     */
    private fun updateSecurityNoticesFromActiveExam(activeExam: ActiveExamDto?) {
        if (activeExam == null || activeExam.statusUjian != ACTIVE_EXAM_STATUS_LIVE) {
            clearExamSecurityNotices()
            return
        }

        pendingActiveExamJadwalId = activeExam.jadwalId
        pendingActiveExamOutUjianCounter = activeExam.outUjianCounter?.takeIf { it > 0 }
        if (securityNoticeExamKey == null) return

        val activeJadwalId = activeExam.jadwalId
        val currentJadwalId = securityNoticeJadwalId
        // A live exam on a different schedule than the bound one means the bound exam is stale, so
        // the notices are reset instead of merged.
        if (activeJadwalId != null && currentJadwalId != null && activeJadwalId != currentJadwalId) {
            clearExamSecurityNotices()
            return
        }

        applyServerOutUjianCounter(activeExam.outUjianCounter)
    }

    /**
     * Applies the pending counter unless both schedule ids are known and differ. For example,
     * pending "12" against an exam with jadwalId null still applies.
     */
    private fun applyPendingActiveExamCounter(exam: ExamDto) {
        val counter = pendingActiveExamOutUjianCounter ?: return
        val pendingJadwalId = pendingActiveExamJadwalId
        if (pendingJadwalId != null && exam.jadwalId != null && pendingJadwalId != exam.jadwalId) return
        applyServerOutUjianCounter(counter)
    }

    /**
     * The participant is blocked only when participantStatus equals
     * ACTIVE_EXAM_PARTICIPANT_STATUS_BLOCKED. A blank blockReason falls back to the default text.
     */
    private fun ActiveExamDto.toUjianActivityBlockState(): UjianActivityBlockState? {
        if (participantStatus != ACTIVE_EXAM_PARTICIPANT_STATUS_BLOCKED) return null
        return UjianActivityBlockState(
            message = "Ujian diblokir",
            reason = blockReason?.takeIf { it.isNotBlank() } ?: "Akses ujian diblokir oleh sistem",
            outUjianCounter = outUjianCounter,
        )
    }

    /**
     * Types with a zero interval, LOG_OUT and OUT_UJIAN_COUNTER, are never treated as duplicates.
     * Otherwise any stored event of the same type in this exam since occurredAt minus the interval
     * counts.
     */
    private suspend fun hasRecentPersistedActivity(
        examSession: String,
        type: SecurityEventType,
        occurredAt: Long,
    ): Boolean {
        val throttleMs = type.activityThrottleMillis()
        if (throttleMs <= 0L) return false
        // For example, SCREEN_OFF at 100000 with its 5000 ms interval looks for stored events
        // since 95000.
        val since = occurredAt - throttleMs
        return database.securityEventDao().countRecentForSessionType(
            examSessionId = examSession,
            type = type.name,
            sinceEpochMillis = since,
        ) > 0
    }



    /**
     * Pushes unsent answers to the server and, when [includeActivities] is set,
     * retries the pending security activity events of the current exam.
     */
    suspend fun syncPendingNow(includeActivities: Boolean = true) {
        // Without a server config, nothing at all is synced and no error is raised.
        val config = serverConfig.first() ?: return
        val authSession = session.first()
        // The config was already read above, so apiProvider is used directly instead of api().
        val api = apiProvider.api(config.baseUrl)

        if (authSession != null) {
            // Every dirty answer is sent with the current session's bearer token. The first
            // failure throws out of the loop, and the remaining rows stay dirty.
            val dirtyAnswers = database.answerDao().dirtyAnswers()
            dirtyAnswers.forEach { pending ->
                val payload = AnswerPayload(
                    examSessionId = pending.examSessionId,
                    questionId = pending.questionId,
                    answer = json.decodeFromString(JsonElement.serializer(), pending.answerJson),
                    deviceId = deviceId,
                    updatedAtEpochMillis = pending.updatedAtEpochMillis
                )
                api.saveUjianAnswer(
                    bearerToken = authSession.bearer(),
                    request = payload.answer.toUjianAnswerRequest(pending.questionId)
                ).also { response ->
                    parseSaveUjianAnswerResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
                }
                database.answerDao().markSynced(pending.examSessionId, pending.questionId)
            }
        }

        // Activities are skipped when excluded, when there is no session and when no exam is
        // bound.
        if (!includeActivities || authSession == null) return
        val examKey = securityNoticeExamKey ?: return
        var activitySyncFailed = false
        database.securityEventDao().markPendingOutsideSessionSynced()
        // At most ACTIVITY_SYNC_BATCH_LIMIT events are handled per call.
        val pendingEvents = database.securityEventDao().pendingForSession(examKey, ACTIVITY_SYNC_BATCH_LIMIT)
        // Last synced occurrence per event type, used to throttle repeated events
        val syncedActivityWindows = mutableMapOf<SecurityEventType, Long>()
        pendingEvents.forEach { event ->
            runCatching {
                // An unknown stored type name makes valueOf throw. That counts as a failure, and
                // the event stays pending.
                val eventType = SecurityEventType.valueOf(event.type)
                if (!eventType.shouldSendToBackend()) {
                    database.securityEventDao().markSynced(event.id)
                    return@runCatching
                }
                val previousSyncedAt = syncedActivityWindows[eventType]
                val throttleMillis = eventType.activityThrottleMillis()
                // For example, two APP_BACKGROUNDED events 20000 ms apart fall within its 60000 ms
                // interval, so the second is marked synced without being sent.
                if (previousSyncedAt != null && throttleMillis > 0 && event.occurredAtEpochMillis - previousSyncedAt < throttleMillis) {
                    database.securityEventDao().markSynced(event.id)
                    return@runCatching
                }
                Log.d(
                    TAG,
                    "Retry activity ${eventType.toUjianActivityType(event.detail)}: ${eventType.toUjianActivityDescription(event.detail)}"
                )
                val response = api.sendUjianActivity(
                    bearerToken = authSession.bearer(),
                    request = UjianActivityRequest(
                        activityType = eventType.toUjianActivityType(event.detail),
                        description = eventType.toUjianActivityDescription(event.detail)
                    )
                )
                // Both bodies are read before the success check so that the parse calls below can
                // reuse the same strings.
                val body = response.body()?.string()
                val errorBody = response.errorBody()?.string()
                // A non-2xx reply throws before any parsing, so a block or counter sent in an
                // error body is ignored here.
                if (!response.isSuccessful) throw HttpException(response)
                parseUjianActivityResponse(
                    code = response.code(),
                    body = body,
                    errorBody = errorBody
                )?.let { activityBlock ->
                    _ujianActivityBlock.value = activityBlock
                }
                parseUjianActivityOutCounter(
                    code = response.code(),
                    body = body,
                    errorBody = errorBody
                )?.let { outUjianCounter -> applyServerOutUjianCounter(outUjianCounter) }
                // Marked synced only after the send and both parses succeed, and the time is then
                // recorded for the throttle check of later events.
                database.securityEventDao().markSynced(event.id)
                syncedActivityWindows[eventType] = event.occurredAtEpochMillis
            }.onFailure { error ->
                activitySyncFailed = true
                Log.w(TAG, "Failed to retry activity ${event.type}: ${error.message}", error)
            }
        }
        // Thrown after the whole batch has run. Events synced earlier in the batch stay synced.
        if (activitySyncFailed) {
            throw IllegalStateException("Gagal sinkron aktivitas ujian")
        }
        // A full batch means more events may still be waiting
        if (pendingEvents.size == ACTIVITY_SYNC_BATCH_LIMIT) {
            SyncScheduler.enqueue(appContext)
        }
    }


    /**
     * Private marker for an invalid token or an HTTP 401, so isAccessExpired can tell it apart
     * from other IllegalStateExceptions.
     */
    private class AccessExpiredException(message: String) : IllegalStateException(message)

    suspend fun connectRealtime(examSessionId: String? = null) {
        /**
         * Returns silently without a config or a session. The realtime client receives the raw
         * token, not the bearer string.
         */
        val config = serverConfig.first() ?: return
        val authSession = session.first() ?: return
        // A blank session id falls back to the one stored with the login session
        val sessionIdForRealtime = examSessionId?.takeIf { it.isNotBlank() } ?: authSession.examSessionId
        realtimeClient.connect(config.baseUrl, authSession.token, sessionIdForRealtime)
    }

    /**
     * A missing config and a null API from the provider both fail with the same message.
     */
    private suspend fun api(): ExamApi {
        val config = serverConfig.first()
            ?: error("Server belum dikonfigurasi")
        return apiProvider.api(config.baseUrl)
            ?: error("Server belum dikonfigurasi")
    }

    /**
     * A missing session throws AuthSessionMissingException. A token that fails
     * isValidMobileAuthToken also tears down realtime, the block and the stored session before
     * throwing AccessExpiredException.
     */
    private suspend fun requireSession(): AuthSession {
        val currentSession = session.first()
            ?: throw AuthSessionMissingException()
        if (!currentSession.token.isValidMobileAuthToken()) {
            realtimeClient.disconnect()
            clearUjianActivityBlock()
            sessionStore.clear()
            throw AccessExpiredException("Sesi login tidak valid. Silakan login kembali.")
        }
        return currentSession
    }

    /**
     * Decode errors and blank fields are both replaced by one fixed IllegalArgumentException, so
     * the cause is not passed on.
     */
    private fun parseLoginQrPayload(qrPayload: String): LoginQrPayload {
        return runCatching {
            json.decodeFromString(LoginQrPayload.serializer(), qrPayload).also { decoded ->
                require(decoded.noUjian.isNotBlank() && decoded.mobileQrToken.isNotBlank())
            }
        }.getOrElse {
            throw IllegalArgumentException("QR login tidak valid. Format harus berisi n dan q.")
        }
    }

    private fun parseHealthResponse(code: Int, body: String?, errorBody: String?) {
        val responseText = if (code in 200..299) body else errorBody
        // A leading byte-order mark is removed before trimming. Otherwise the JSON parse below
        // would reject the body.
        val cleanText = responseText
            ?.removePrefix("\uFEFF")
            ?.trim()

        if (code !in 200..299) {
            // For a non-2xx code, the server message (or an undefined-offset excerpt) is used when
            // extractMessage finds one.
            throw IllegalStateException(extractMessage(cleanText) ?: "Server tidak dapat dijangkau (HTTP $code)")
        }
        if (cleanText.isNullOrBlank()) {
            throw IllegalStateException("Server health mengembalikan response kosong (HTTP $code)")
        }

        val root = runCatching {
            json.parseToJsonElement(cleanText).jsonObject
        }.getOrElse {
            throw IllegalStateException("Response health server tidak sesuai format JSON aplikasi (HTTP $code): ${it.message}")
        }

        // The error flag accepts true, "1" and "true" through asBoolean.
        val hasError = root["error"]?.asBoolean()
        if (hasError == true) {
            throw IllegalStateException(root.message("Server menolak validasi health"))
        }

        val status = root.textOf("status")?.lowercase()
        val app = root.textOf("app")?.lowercase()
        val service = root.textOf("service")?.lowercase()
        // All three fields must match case-insensitively. A missing field is null and fails the
        // check just like a wrong value.
        if (status != "ok" || app != "torledex-exam" || service != "mobile-api") {
            throw IllegalStateException("Server ditemukan, tetapi bukan backend mobile Torledex Exam.")
        }
    }

    /**
     * The checks run in a fixed order. Manual-login statuses come before the HTTP code, so a 409
     * body with status "loggedin" gives the already-logged-in message. QR statuses are checked
     * only after the HTTP code, then any status other than "success", then an explicit success
     * false, and only then does the full decode run.
     */
    private fun parseLoginResponse(
        code: Int,
        body: String?,
        errorBody: String?,
        isManualLogin: Boolean = false,
    ): LoginResponse {
        val responseText = if (code in 200..299) body else errorBody
        if (responseText.isNullOrBlank()) {
            throw IllegalStateException("Server login mengembalikan response kosong (HTTP $code)")
        }
        val root = runCatching {
            json.parseToJsonElement(responseText).jsonObject
        }.getOrElse {
            throw IllegalStateException("Response login tidak sesuai format JSON aplikasi (HTTP $code): ${it.message}")
        }

        val loginStatus = root.textOf("status")?.lowercase()
        if (isManualLogin && loginStatus == "loggedin") {
            throw IllegalStateException("User sudah login, minta proktor untuk mereset")
        }

        if (isManualLogin && (loginStatus == "suspend" || loginStatus == "susspend" || loginStatus == "suspended")) {
            // The suspend message prefers a reason field and falls back to the general login
            // message search.
            throw IllegalStateException(root.loginSuspendReasonOrDefault("Login gagal"))
        }

        if (code !in 200..299) {
            throw IllegalStateException(root.loginMessageOrDefault("Login gagal (HTTP $code)"))
        }

        val isRefusedQrLogin = !isManualLogin && loginStatus in setOf(
            "loggedin",
            "susspend",
            "suspend",
            "suspended"
        )

        if (isRefusedQrLogin) {
            throw IllegalStateException(root.loginMessageOrDefault("Login gagal"))
        }

        // A missing status passes this check. Only a present status other than "success" fails.
        if (loginStatus != null && loginStatus != "success") {
            throw IllegalStateException(root.loginMessageOrDefault("Login gagal"))
        }

        val success = root["success"]?.asBoolean()
        if (success == false) {
            throw IllegalStateException(root.loginMessageOrDefault("Login gagal"))
        }

        return runCatching {
            json.decodeFromJsonElement(LoginResponse.serializer(), root)
        }.getOrElse {
            throw IllegalStateException("Response login tidak sesuai format JSON aplikasi (HTTP $code): ${it.message}")
        }
    }

    /**
     * Codes 404, 405 and 501 mean "no active exam" and return null even before the body is read. A
     * blank 2xx body also returns null.
     */
    private fun parseActiveExamResponse(code: Int, body: String?, errorBody: String?): ActiveExamDto? {
        val responseText = if (code in 200..299) body else errorBody
        if (code.isMissingEndpointCode()) return null
        val cleanText = responseText
            ?.removePrefix("\uFEFF")
            ?.trim()

        if (code !in 200..299) {
            throw endpointError(code, cleanText, "Gagal mengecek ujian aktif (HTTP $code)")
        }
        if (cleanText.isNullOrBlank()) return null

        val root = runCatching {
            json.parseToJsonElement(cleanText).jsonObject
        }.getOrElse {
            throw IllegalStateException("Response ujian aktif tidak sesuai format JSON aplikasi (HTTP $code): ${it.message}")
        }

        val success = root["success"]?.asBoolean()
        val hasError = root["error"]?.asBoolean()
        if (success == false || hasError == true) {
            throw IllegalStateException(root.messageWithContext("Gagal mengecek ujian aktif"))
        }

        return runCatching {
            // A data object must carry a status, or parsing fails. A data array picks one
            // candidate. With any other data, or none, the root object itself is read, and a
            // missing status then gives null.
            when (val data = root["data"]) {
                is JsonObject -> data.toActiveExamDto()
                    ?: throw IllegalStateException("Response ujian aktif tidak memiliki status_ujian")
                is JsonArray -> data.activeExamOrNull()
                else -> root.toActiveExamDto()
            }
        }.getOrElse {
            throw IllegalStateException("Response ujian aktif tidak sesuai format JSON aplikasi (HTTP $code): ${it.message}")
        }
    }


    private fun parseSchedulesResponse(code: Int, body: String?, errorBody: String?): List<JadwalDto> {
        val responseBody = if (code in 200..299) body else errorBody

        // Codes 404, 405 and 501 return MockExamData.schedules() instead of throwing.
        if (code.isMissingEndpointCode()) return MockExamData.schedules()
        if (code !in 200..299) {
            throw endpointError(code, responseBody, "Gagal memuat jadwal ujian (HTTP $code)")
        }
        if (responseBody.isNullOrBlank()) {
            throw IllegalStateException("Server jadwal mengembalikan response kosong (HTTP $code)")
        }

        return try {
            val root = json.parseToJsonElement(responseBody).jsonObject
            val success = root["success"]?.asBoolean()
            val error = root["error"]?.asBoolean()
            if (success == false || error == true) {
                val message = root.message("Gagal memuat jadwal ujian")
                throw IllegalStateException(message)
            }

            json.decodeFromJsonElement(JadwalPesertaResponse.serializer(), root).data
        } catch (e: IllegalStateException) {
            throw e
        } catch (e: Throwable) {
            throw IllegalStateException("Response jadwal tidak sesuai format JSON aplikasi (HTTP $code): ${e.message}")
        }
    }

    private fun parseExamResultsResponse(code: Int, body: String?, errorBody: String?): List<ExamResultDto> {
        val responseBody = if (code in 200..299) body else errorBody

        // A missing endpoint or a blank 2xx body yields an empty result list rather than an error.
        if (code.isMissingEndpointCode()) return emptyList()
        if (code !in 200..299) {
            throw endpointError(code, responseBody, "Gagal memuat hasil ujian (HTTP $code)")
        }
        if (responseBody.isNullOrBlank()) return emptyList()

        return try {
            val root = json.parseToJsonElement(responseBody).jsonObject
            val success = root["success"]?.asBoolean()
            val error = root["error"]?.asBoolean()
            if (success == false || error == true) {
                throw IllegalStateException(root.message("Gagal memuat hasil ujian"))
            }
            (root["data"] as? JsonArray).orEmpty().mapNotNull { element ->
                (element as? JsonObject)?.toExamResultDto()
            }
        } catch (e: IllegalStateException) {
            throw e
        } catch (e: Throwable) {
            throw IllegalStateException("Response hasil ujian tidak sesuai format JSON aplikasi (HTTP $code): ${e.message}")
        }
    }

    /**
     * Entries without a non-blank alias, nama or mapel are dropped. A missing or blank hasil shows
     * as "-". A non-primitive hasil throws, and the caller reports that as a format error.
     */
    private fun JsonObject.toExamResultDto(): ExamResultDto? {
        val alias = textOf("alias", "nama", "mapel") ?: return null
        val score = get("hasil")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() } ?: "-"
        return ExamResultDto(
            alias = alias,
            hasil = score
        )
    }

    private fun parseStartUjianResponse(code: Int, body: String?, errorBody: String?) {
        val responseBody = if (code in 200..299) body else errorBody
        if (code !in 200..299) {
            throw endpointError(code, responseBody, "Gagal memilih ujian (HTTP $code)")
        }
        // A 2xx response with an empty body counts as success.
        if (responseBody.isNullOrBlank()) return

        val root = runCatching { json.parseToJsonElement(responseBody).jsonObject }.getOrElse { error ->
            throw IllegalStateException("Response pilih ujian tidak sesuai format JSON aplikasi (HTTP $code): ${error.message}")
        }
        val success = root["success"]?.asBoolean()
        val error = root["error"]?.asBoolean()
        if (success == false || error == true) {
            val message = root.message("Gagal memilih ujian")
            throw IllegalStateException(message)
        }
    }

    private fun parseStartUjianTimeResponse(code: Int, body: String?, errorBody: String?) {
        val responseBody = if (code in 200..299) body else errorBody
        if (code !in 200..299) {
            throw endpointError(code, responseBody, "Gagal memulai ujian (HTTP $code)")
        }
        if (responseBody.isNullOrBlank()) return

        val root = runCatching { json.parseToJsonElement(responseBody).jsonObject }.getOrElse { error ->
            throw IllegalStateException("Response mulai ujian tidak sesuai format JSON aplikasi (HTTP $code): ${error.message}")
        }
        val success = root["success"]?.asBoolean()
        val error = root["error"]?.asBoolean()
        if (success == false || error == true) {
            val message = root.message("Gagal memulai ujian")
            throw IllegalStateException(message)
        }
    }

    private fun parseSaveUjianAnswerResponse(code: Int, body: String?, errorBody: String?) {
        val responseBody = if (code in 200..299) body else errorBody
        if (code !in 200..299) {
            throw endpointError(code, responseBody, "Gagal menyimpan jawaban (HTTP $code)")
        }
        // A blank 2xx body counts as a saved answer, and the caller then marks the row synced.
        if (responseBody.isNullOrBlank()) return

        val root = runCatching { json.parseToJsonElement(responseBody).jsonObject }.getOrElse { error ->
            throw IllegalStateException("Response simpan jawaban tidak sesuai format JSON aplikasi (HTTP $code): ${error.message}")
        }
        val success = root["success"]?.asBoolean()
        val error = root["error"]?.asBoolean()
        if (success == false || error == true) {
            val message = root.message("Gagal menyimpan jawaban")
            throw IllegalStateException(message)
        }
    }

    private fun parseFinishUjianResponse(code: Int, body: String?, errorBody: String?): String {
        val responseBody = if (code in 200..299) body else errorBody
        if (code !in 200..299) {
            throw endpointError(code, responseBody, "Gagal mengakhiri ujian (HTTP $code)")
        }
        if (responseBody.isNullOrBlank()) return "Ujian berhasil diselesaikan"

        val root = runCatching { json.parseToJsonElement(responseBody).jsonObject }.getOrElse { error ->
            throw IllegalStateException("Response selesai ujian tidak sesuai format JSON aplikasi (HTTP $code): ${error.message}")
        }
        val success = root["success"]?.asBoolean()
        val error = root["error"]?.asBoolean()
        if (success == false || error == true) {
            val message = root.message("Gagal mengakhiri ujian")
            throw IllegalStateException(message)
        }

        // A successful body without a message or pesan returns the default text.
        return root.message("Ujian berhasil diselesaikan")
    }



    /**
     * Maps a stored answer object to the server request. A later put on the same key replaces the
     * earlier one, so "jawab" wins over optionId, and for "essy" the order of priority is esay,
     * essy, notes, then text. A non-object answer sends only jawaban_id and index 0.
     */
    private fun JsonElement.toUjianAnswerRequest(jawabanId: String): JsonObject {
        val answerObject = this as? JsonObject
        val optionId = answerObject?.get("optionId")?.jsonPrimitive?.contentOrNull
        val directJawab = answerObject?.get("jawab")
        val index = answerObject?.get("index")
        val essayText = answerObject?.get("text")?.jsonPrimitive?.contentOrNull
        val simulationNotes = answerObject?.get("notes")?.jsonPrimitive?.contentOrNull

        return buildJsonObject {
            put("jawaban_id", jawabanId)

            // The index defaults to 0 unless the answer carries its own.
            if (index != null) put("index", index) else put("index", 0)

            if (optionId != null) put("jawab", optionId)
            if (directJawab != null) put("jawab", directJawab)

            // Essay text, notes and both essay spellings are all sent as "essy".
            if (essayText != null) put("essy", essayText)
            if (simulationNotes != null) put("essy", simulationNotes)
            answerObject?.get("essy")?.let { put("essy", it) }
            answerObject?.get("esay")?.let { put("essy", it) }

            answerObject?.get("isian")?.let { put("isian", it) }
            answerObject?.get("jawab_complex")?.let { put("jawab_complex", it) }
            answerObject?.get("menjodohkan")?.let { put("menjodohkan", it) }
            answerObject?.get("mengurutkan")?.let { put("mengurutkan", it) }
            answerObject?.get("benar_salah")?.let { put("benar_salah", it) }
            answerObject?.get("setuju_tidak")?.let { put("setuju_tidak", it) }
        }
    }

    /**
     * Runs the same code, flag and JSON checks as the other parse functions, then requires a data
     * object.
     */
    private fun parsePesertaAuthenticatedResponse(
        code: Int,
        body: String?,
        errorBody: String?,
    ) {
        val responseText = if (code in 200..299) body else errorBody
        if (code !in 200..299) throw endpointError(code, responseText, "Gagal memvalidasi peserta (HTTP $code)")
        if (responseText.isNullOrBlank()) {
            throw IllegalStateException("Server validasi peserta mengembalikan response kosong (HTTP $code)")
        }

        val root = runCatching { json.parseToJsonElement(responseText).jsonObject }.getOrElse { error ->
            throw IllegalStateException("Response validasi peserta tidak sesuai format JSON aplikasi (HTTP $code): ${error.message}")
        }
        val success = root["success"]?.asBoolean()
        val error = root["error"]?.asBoolean()
        if (success == false || error == true) {
            throw IllegalStateException(root.messageWithContext("Gagal memvalidasi peserta"))
        }
        val data = root["data"]
        // The participant check only requires a "data" object. Its contents are not read.
        require(data is JsonObject) { "Response validasi peserta tidak memiliki data peserta" }
    }

    private fun parseFilledUjianResponse(
        sessionId: String,
        code: Int,
        body: String?,
        errorBody: String?,
    ): ExamDto {
        val responseText = if (code in 200..299) body else errorBody
        // Codes 404, 405 and 501 return MockExamData.exam(sessionId).
        if (code.isMissingEndpointCode()) return MockExamData.exam(sessionId)
        if (code !in 200..299) throw endpointError(code, responseText, "Gagal memuat soal ujian (HTTP $code)")
        if (responseText.isNullOrBlank()) {
            throw IllegalStateException("Server soal ujian mengembalikan response kosong (HTTP $code)")
        }

        return runCatching {
            val root = json.parseToJsonElement(responseText).jsonObject
            val success = root["success"]?.asBoolean()
            val error = root["error"]?.asBoolean()
            if (success == false || error == true) {
                throw IllegalStateException(root.messageWithContext("Gagal memuat soal ujian"))
            }

            // Missing data is read as an empty array, which then fails the non-empty check below.
            val detail = root["detail"] as? JsonObject
            val data = root["data"] as? JsonArray ?: JsonArray(emptyList())
            // Numbers come from the position in data, so a skipped element leaves a gap. For
            // example, if the second of three elements has no soal, the questions are numbered 1
            // and 3.
            val questions = data.mapIndexedNotNull { index, element ->
                (element as? JsonObject)?.toQuestionDto(number = index + 1)
            }
            val initialAnswers = data.mapNotNull { element ->
                (element as? JsonObject)?.toInitialAnswerPair()
            }.toMap()

            // require throws IllegalArgumentException. The getOrElse below does not pass it
            // through as is, so this text ends up inside the format-error message.
            require(questions.isNotEmpty()) { "Data soal ujian kosong" }

            val sisaWaktuSeconds = detail?.get("sisa_waktu")?.asInt()
            // Remaining seconds are rounded up to whole minutes. For example, 61 seconds gives
            // (61+59)/60 = 2, and a missing value gives 0, which the coercion below raises to 1.
            val durationMinutes = ((sisaWaktuSeconds ?: 0) + 59) / 60

            // The id falls back from detail id to the schedule id to the session id, so an exam is
            // always bound under some key.
            ExamDto(
                id = detail?.textOf("id") ?: detail?.textOf("jadwal_id", "jadwalId") ?: sessionId,
                jadwalId = detail?.textOf("jadwal_id", "jadwalId"),
                title = "Ujian",
                durationMinutes = durationMinutes.coerceAtLeast(1),
                remainingSeconds = sisaWaktuSeconds,
                startedAt = detail?.get("created_at")?.jsonPrimitive?.contentOrNull,
                questions = questions,
                initialAnswers = initialAnswers,
            )
        }.getOrElse { error ->
            if (error is IllegalStateException) throw error
            throw IllegalStateException("Response soal ujian tidak sesuai format JSON aplikasi (HTTP $code): ${error.message}")
        }
    }

    /**
     * Only rows with answered equal to 1 are used. The pair is keyed by the row id, which matches
     * the question id that toQuestionDto prefers, and the question type is worked out the same way
     * as there.
     */
    private fun JsonObject.toInitialAnswerPair(): Pair<String, JsonElement>? {
        val answered = intOf("answered")
        if (answered != 1) return null

        val jawabanId = textOf("id") ?: return null
        val soal = this["soal"] as? JsonObject
        val jawabans = soal?.get("jawabans") as? JsonArray ?: JsonArray(emptyList())
        val options = jawabans.mapIndexedNotNull { index, element ->
            (element as? JsonObject)?.let { toOptionDto(it, index) }
        }
        val type = toQuestionType(soal?.get("tipe_soal")?.asInt(), hasOptions = options.isNotEmpty())
        val value = toInitialAnswerElement(type, jawabans) ?: return null
        return jawabanId to value
    }


    /**
     * Builds the answer shape for each type. Choice ids reject "0", while text answers accept it.
     * Structured types are read through normalizedAnswerElement, so JSON stored as text is parsed
     * back into arrays or objects.
     */
    private fun JsonObject.toInitialAnswerElement(
        type: QuestionType,
        jawabans: JsonArray
    ): JsonElement? {
        return when (type) {
            QuestionType.MULTIPLE_CHOICE, QuestionType.MULTIMEDIA_SIMULATION -> {
                answerIdOf("jawab")?.let(::choiceInitialAnswer)
            }
            QuestionType.ESSAY -> answerTextOf("esay", "essy", "essay", "jawab")?.let(::essayInitialAnswer)
            QuestionType.LISTENING -> answerTextOf("jawab", "esay", "essy", "essay")?.let(::essayInitialAnswer)
            QuestionType.SHORT_ANSWER -> answerTextOf("esay", "essy", "essay", "jawab", "isian")?.let(::shortInitialAnswer)
            QuestionType.MATCHING -> matchingInitialAnswer(jawabans)
            QuestionType.TRUE_FALSE -> normalizedAnswerElement("benar_salah")?.let { answer ->
                buildJsonObject {
                    put("index", 0)
                    put("benar_salah", answer)
                }
            }
            QuestionType.ORDERING -> orderingInitialAnswer(jawabans)
            QuestionType.MULTIPLE_CHOICE_COMPLEX -> normalizedAnswerElement("jawab_complex")?.let { answer ->
                buildJsonObject {
                    put("index", 0)
                    put("jawab_complex", answer)
                }
            }
            QuestionType.AGREE_DISAGREE -> normalizedAnswerElement("setuju_tidak")?.let { answer ->
                buildJsonObject {
                    put("index", 0)
                    put("setuju_tidak", answer)
                }
            }
        }
    }

    /**
     * Writes both jawab and optionId with the same id, so either key finds the choice.
     */
    private fun choiceInitialAnswer(optionId: String): JsonElement {
        return buildJsonObject {
            put("index", 0)
            put("jawab", optionId)
            put("optionId", optionId)
        }
    }

    private fun shortInitialAnswer(value: String): JsonElement {
        return buildJsonObject {
            put("index", 0)
            put("isian", value)
        }
    }

    /**
     * Has no index key, so toUjianAnswerRequest sends index 0 when this answer is saved again.
     */
    private fun essayInitialAnswer(value: String): JsonElement {
        return buildJsonObject {
            put("text", value)
            put("essy", value)
        }
    }

    /**
     * Pairs every row's a id with its b id in row order. Rows missing either side are skipped, and
     * no rows at all gives null. Puts index 2.
     */
    private fun matchingInitialAnswer(jawabans: JsonArray): JsonElement? {
        val pairs = jawabans.mapIndexedNotNull { index, element ->
            (element as? JsonObject)?.let { toMatchingPairDto(it, index) }?.let { (left, right) ->
                left.id to right.id
            }
        }
        if (pairs.isEmpty()) return null
        return buildJsonObject {
            put("index", 2)
            put(
                "menjodohkan",
                buildJsonArray {
                    pairs.forEach { (leftId, rightId) ->
                        add(
                            buildJsonArray {
                                add(JsonPrimitive(leftId))
                                add(JsonPrimitive(rightId))
                            }
                        )
                    }
                }
            )
        }
    }

    /**
     * The ids come in the order the rows appear in jawabans. Rows without an id or text are left
     * out.
     */
    private fun orderingInitialAnswer(jawabans: JsonArray): JsonElement? {
        val optionIds = jawabans.mapIndexedNotNull { index, element ->
            (element as? JsonObject)?.let { toOptionDto(it, index) }?.id
        }
        if (optionIds.isEmpty()) return null
        return buildJsonObject {
            put("index", 0)
            put(
                "mengurutkan",
                buildJsonArray {
                    optionIds.forEach { optionId ->
                        add(JsonPrimitive(optionId))
                    }
                }
            )
        }
    }

    private fun parseExamResponse(
        sessionId: String,
        code: Int,
        body: String?,
        errorBody: String?
    ): ExamDto? {
        val payload = if (code in 200..299) body else errorBody
        if (payload.isNullOrBlank()) return MockExamData.exam(sessionId)

        return runCatching {
            json.decodeFromString(ExamDto.serializer(), payload)
        }.getOrElse {
            MockExamData.exam(sessionId)
        }
    }

    /**
     * True only for an HttpException with code 404, 405 or 501. Errors built by endpointError are
     * IllegalStateExceptions and never match.
     */
    private fun Throwable.isMissingEndpoint(): Boolean {
        return this is HttpException && code().isMissingEndpointCode()
    }

    /**
     * Covers the missing session, the private AccessExpiredException, which endpointError also
     * builds for 401 bodies, and a raw HttpException 401.
     */
    private fun Throwable.isAccessExpired(): Boolean {
        return this is AuthSessionMissingException ||
            this is AccessExpiredException ||
            (this is HttpException && code() == 401)
    }

    /**
     * Matches only the message text. It works because extractMessage puts the "Undefined offset"
     * excerpt into the messages that endpointError builds.
     */
    private fun Throwable.isBackendOffsetError(): Boolean {
        return message?.contains("undefined offset", ignoreCase = true) == true
    }

    private fun Int.isMissingEndpointCode(): Boolean {
        return this == 404 || this == 405 || this == 501
    }

    /**
     * Accepts numbers and numeric strings. For example, 5 gives 5, " 12 " gives 12, "12.7" gives
     * 12 and "abc" gives null. A non-primitive element throws, which intOf catches and direct
     * callers do not.
     */
    private fun JsonElement.asInt(): Int? {
        val primitive = jsonPrimitive
        val content = primitive.contentOrNull?.trim()
        return primitive.intOrNull
            ?: content?.toIntOrNull()
            ?: content?.toDoubleOrNull()?.toInt()
    }

    /**
     * A JSON boolean is used directly. Otherwise the strings "1", "0", "true" and "false" are
     * mapped, ignoring case, and anything else gives null.
     */
    private fun JsonElement.asBoolean(): Boolean? {
        val primitive = jsonPrimitive
        val content = primitive.contentOrNull
        return primitive.booleanOrNull ?: when {
            content.equals("1", ignoreCase = true) -> true
            content.equals("0", ignoreCase = true) -> false
            content.equals("true", ignoreCase = true) -> true
            content.equals("false", ignoreCase = true) -> false
            else -> null
        }
    }

    private fun JsonObject.toActiveExamDto(): ActiveExamDto? {
        // With an explicit exam status present, "status" describes the participant instead.
        val hasExplicitUjianStatus = containsKey("status_ujian") || containsKey("statusUjian")
        // For example, {"status_ujian":3,"status":0} gives status 3 and participantStatus 0, which
        // means blocked. {"status":3} also gives status 3, but the participant status is then read
        // only from the peserta and participant keys.
        val statusUjian = intOf("status_ujian", "statusUjian") ?: intOf("status") ?: return null
        // The embedded schedule is decoded before the jadwalId fallback chain below uses its id.
        val embeddedJadwal = decodeEmbeddedJadwalOrNull(this)
        return ActiveExamDto(
            jadwalId = textOf("jadwal_id", "jadwalId")
                ?: embeddedJadwal?.id
                ?: objectOf("jadwal", "jadwal_detail")?.textOf("id", "jadwal_id"),
            statusUjian = statusUjian,
            jadwal = embeddedJadwal,
            outUjianCounter = intOf("out_ujian_counter", "outUjianCounter", "out_ujain_counter", "outUjainCounter"),
            participantStatus = if (hasExplicitUjianStatus) {
                intOf("status", "peserta_status", "pesertaStatus", "participant_status", "participantStatus")
            } else {
                intOf("peserta_status", "pesertaStatus", "participant_status", "participantStatus")
            },
            blockReason = textOf("block_reason", "blockReason", "reason")
        )
    }

    // Prefers status 3, then status 0 or 2, then the first entry.
    private fun JsonArray.activeExamOrNull(): ActiveExamDto? {
        val activeCandidates = mapNotNull { item ->
            (item as? JsonObject)?.toActiveExamDto()
        }
        return activeCandidates.firstOrNull { it.statusUjian == ACTIVE_EXAM_STATUS_LIVE }
            ?: activeCandidates.firstOrNull { it.statusUjian == 0 || it.statusUjian == 2 }
            ?: activeCandidates.firstOrNull()
    }

    /**
     * Any decode failure gives null, so the caller can try the next source.
     */
    private fun JsonElement.decodeAsJadwalOrNull(): JadwalDto? {
        return runCatching { json.decodeFromJsonElement(JadwalDto.serializer(), this) }.getOrNull()
    }


    private fun decodeAsJadwalSettingOrNull(element: JsonElement): JadwalSettingDto? {
        return runCatching { json.decodeFromJsonElement(JadwalSettingDto.serializer(), element) }.getOrNull()
    }

    // Falls back to building the schedule from flat fields when no nested "jadwal" object decodes.
    private fun decodeEmbeddedJadwalOrNull(obj: JsonObject): JadwalDto? {
        return runCatching {
            obj["jadwal"]?.decodeAsJadwalOrNull()
                ?: obj["jadwal_detail"]?.decodeAsJadwalOrNull()
                ?: run {
                    val id = obj.textOf("id", "jadwal_id")
                    val alias = obj.textOf("alias", "nama", "mapel")
                    val lama = obj.intOf("lama")
                    val mulai = obj.textOf("mulai")
                    val tanggal = obj.textOf("tanggal")
                    // All five flat fields must be present. A missing or undecodable setting
                    // becomes a default JadwalSettingDto.
                    if (id != null && alias != null && lama != null && mulai != null && tanggal != null) {
                        JadwalDto(
                            id = id,
                            alias = alias,
                            lama = lama,
                            mulai = mulai,
                            tanggal = tanggal,
                            setting = obj["setting"]?.let { decodeAsJadwalSettingOrNull(it) }
                                ?: JadwalSettingDto()
                        )
                    } else {
                        null
                    }
                }
        }.getOrNull()
    }

    /**
     * Returns the first key whose value is a non-blank primitive, trimmed. Objects and arrays are
     * skipped because jsonPrimitive throws inside runCatching. For example, {"id":"
     * ","jadwal_id":"7"} with keys id and jadwal_id gives "7".
     */
    private fun JsonObject.textOf(vararg keys: String): String? {
        return keys.firstNotNullOfOrNull { key ->
            runCatching { this[key]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() } }.getOrNull()
        }
    }

    /**
     * Searches in order: top-level message keys, then message keys inside data, errors or error
     * objects, then data or errors as plain text, and finally the default.
     */
    private fun JsonObject.loginMessageOrDefault(default: String): String {
        return textOf("message", "pesan", "msg", "detail", "description")
            ?: listOf("data", "errors", "error")
                .firstNotNullOfOrNull { key ->
                    val nested = this[key] as? JsonObject
                    nested?.textOf("message", "pesan", "msg", "detail", "description")
                }
            ?: listOf("data", "errors")
                .firstNotNullOfOrNull { key ->
                    this[key]?.textContentOrNull()
                }
            ?: default
    }

    /**
     * Looks for a reason at the top level, then inside data, errors or error objects, and
     * otherwise falls back to the general login message search.
     */
    private fun JsonObject.loginSuspendReasonOrDefault(default: String): String {
        return textOf("reason", "alasan", "block_reason")
            ?: listOf("data", "errors", "error")
                .firstNotNullOfOrNull { key ->
                    val nested = this[key] as? JsonObject
                    nested?.textOf("reason", "alasan", "block_reason")
                }
            ?: loginMessageOrDefault(default)
    }

    private fun JsonElement.textContentOrNull(): String? {
        return runCatching { jsonPrimitive.contentOrNull?.trim()?.takeIf { it.isNotBlank() } }.getOrNull()
    }

    private fun JsonObject.answerIdOf(vararg keys: String): String? {
        return textOf(*keys)?.takeIf { value -> value.isMeaningfulAnswerText(allowZero = false) }
    }

    private fun JsonObject.answerTextOf(vararg keys: String): String? {
        return textOf(*keys)?.takeIf { value -> value.isMeaningfulAnswerText(allowZero = true) }
    }

    /**
     * Rejects blank text, "[]", "{}" and "null" in any case, and rejects "0" unless allowZero is
     * set. For example, "0" passes for an essay but not for a choice id.
     */
    private fun String.isMeaningfulAnswerText(allowZero: Boolean): Boolean {
        val trimmed = trim()
        return trimmed.isNotBlank() &&
            (allowZero || trimmed != "0") &&
            trimmed != "[]" &&
            trimmed != "{}" &&
            !trimmed.equals("null", ignoreCase = true)
    }

    /**
     * Returns the first key that parses as an integer. A key whose value throws is skipped.
     */
    private fun JsonObject.intOf(vararg keys: String): Int? {
        return keys.firstNotNullOfOrNull { key ->
            runCatching { this[key]?.asInt() }.getOrNull()
        }
    }

    private fun JsonObject.objectOf(vararg keys: String): JsonObject? {
        return keys.firstNotNullOfOrNull { key -> this[key] as? JsonObject }
    }

    private fun JsonObject.normalizedAnswerElement(key: String): JsonElement? {
        return this[key]?.normalizedAnswerElement()
    }

    // Answers stored as JSON text are parsed back into arrays or objects when possible.
    private fun JsonElement.normalizedAnswerElement(): JsonElement? {
        val decoded = when (this) {
            is JsonPrimitive -> {
                val text = contentOrNull?.trim().orEmpty()
                if (text.startsWith("[") || text.startsWith("{")) {
                    // Text that starts like JSON but fails to parse keeps the original primitive.
                    runCatching { json.parseToJsonElement(text) }.getOrNull() ?: this
                } else {
                    this
                }
            }
            else -> this
        }
        // An empty array or object, or text that is not meaningful, gives null, so no initial
        // answer is created.
        return decoded.takeIf { it.isMeaningfulAnswer() }
    }

    /**
     * Primitives are checked with allowZero false, so a stored "0" counts as no answer.
     */
    private fun JsonElement.isMeaningfulAnswer(): Boolean {
        return when (this) {
            is JsonArray -> isNotEmpty()
            is JsonObject -> isNotEmpty()
            is JsonPrimitive -> contentOrNull?.trim().orEmpty().isMeaningfulAnswerText(allowZero = false)
        }
    }

    /**
     * Returns null without a soal object or with a blank prompt. Matching questions take the a
     * side as options and the b side as targets, and other types use the standard options.
     */
    private fun JsonObject.toQuestionDto(number: Int): QuestionDto? {
        val soal = this["soal"] as? JsonObject ?: return null
        val rawOptions = soal["jawabans"] as? JsonArray ?: JsonArray(emptyList())
        val standardOptions = rawOptions.mapIndexedNotNull { index, element ->
            (element as? JsonObject)?.let { toOptionDto(it, index) }
        }
        // The type is based on the standard options even for matching, so a fallback type depends
        // on whether rows have an id and text.
        val type = toQuestionType(soal["tipe_soal"]?.asInt(), standardOptions.isNotEmpty())
        val matchingPairs = if (type == QuestionType.MATCHING) {
            rawOptions.mapIndexedNotNull { index, element ->
                (element as? JsonObject)?.let { toMatchingPairDto(it, index) }
            }
        } else {
            emptyList()
        }
        val options = if (type == QuestionType.MATCHING) matchingPairs.map { it.first } else standardOptions
        val matchTargets = matchingPairs.map { it.second }
        val prompt = soal["pertanyaan"]?.jsonPrimitive?.contentOrNull.orEmpty()
        if (prompt.isBlank()) return null
        // The row id comes before the soal id, which keeps question ids aligned with the keys from
        // toInitialAnswerPair.
        val id = this["id"]?.jsonPrimitive?.contentOrNull
            ?: soal["id"]?.jsonPrimitive?.contentOrNull
            ?: "question-$number"
        // A non-blank audio value adds one audio media entry whose id is the question id with
        // "-audio" appended.
        val media = soal.textOf("audio")?.let { audio ->
            listOf(
                MediaDto(
                    id = "${id}-audio",
                    type = MediaType.AUDIO,
                    url = audio,
                    title = "Audio"
                )
            )
        }.orEmpty()
        return QuestionDto(
            id = id,
            number = number,
            type = type,
            prompt = prompt,
            options = options,
            matchingTargets = matchTargets,
            media = media,
            metadata = soal
        )
    }


    /**
     * Options without an id, or without both text_jawaban and text, are dropped. Labels still use
     * the original index, so a dropped row leaves a gap in the letters.
     */
    private fun toOptionDto(obj: JsonObject, index: Int): OptionDto? {
        val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return null
        val text = obj["text_jawaban"]?.jsonPrimitive?.contentOrNull
            ?: obj["text"]?.jsonPrimitive?.contentOrNull
            ?: return null
        return OptionDto(id = id, label = optionLabel(index), text = text)
    }

    /**
     * The left side is labelled with numbers from 1 and the right side with letters. For example,
     * the row at index 0 gives labels "1" and "A".
     */
    private fun toMatchingPairDto(obj: JsonObject, index: Int): Pair<OptionDto, OptionDto>? {
        val left = obj.fixedOption("a", (index + 1).toString()) ?: return null
        val right = obj.fixedOption("b", optionLabel(index)) ?: return null
        return left to right
    }

    private fun JsonObject.fixedOption(side: String, label: String): OptionDto? {
        val option = this[side] as? JsonObject ?: return null
        val id = option.textOf("id") ?: return null
        val text = option.textOf("text", "text_jawaban") ?: return null
        return OptionDto(id = id, label = label, text = text)
    }

    /**
     * Codes outside 1 to 9, including a missing code, fall back to MULTIPLE_CHOICE when options
     * exist and ESSAY otherwise.
     */
    private fun toQuestionType(type: Int?, hasOptions: Boolean): QuestionType = when (type) {
        1 -> QuestionType.MULTIPLE_CHOICE
        2 -> QuestionType.ESSAY
        3 -> QuestionType.LISTENING
        4 -> QuestionType.MULTIPLE_CHOICE_COMPLEX
        5 -> QuestionType.MATCHING
        6 -> QuestionType.SHORT_ANSWER
        7 -> QuestionType.ORDERING
        8 -> QuestionType.TRUE_FALSE
        9 -> QuestionType.AGREE_DISAGREE
        else -> if (hasOptions) QuestionType.MULTIPLE_CHOICE else QuestionType.ESSAY
    }

    /**
     * For example, index 0 gives "A" and 25 gives "Z", but 26 gives "27".
     */
    private fun optionLabel(index: Int): String = if (index in 0..25) ('A' + index).toString() else (index + 1).toString()

    private fun JsonObject.message(fallback: String): String =
        this["message"]?.jsonPrimitive?.contentOrNull ?: this["pesan"]?.jsonPrimitive?.contentOrNull ?: fallback

    /**
     * For example, fallback "Gagal" with server message "X" gives "Gagal: X". Without a server
     * message, only the fallback is used.
     */
    private fun JsonObject.messageWithContext(fallback: String): String {
        val serverMessage = message(fallback)
        return if (serverMessage == fallback) fallback else "$fallback: $serverMessage"
    }

    /**
     * The undefined-offset excerpt takes precedence over the JSON message, so it is found even
     * when the body is not JSON. A blank message counts as none.
     */
    private fun extractMessage(responseBody: String?): String? {
        if (responseBody.isNullOrBlank()) return null
        backendOffsetMessage(responseBody)?.let { return it }
        return runCatching {
            json.parseToJsonElement(responseBody).jsonObject.message("")
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * Returns the matching text, such as "Undefined offset: 3", or the plain phrase when no number
     * follows it.
     */
    private fun backendOffsetMessage(responseBody: String): String? {
        if (!responseBody.contains("undefined offset", ignoreCase = true)) return null
        return Regex("""undefined\s+offset\s*:?\s*\d+""", RegexOption.IGNORE_CASE)
            .find(responseBody)
            ?.value
            ?: "Undefined offset"
    }

    /**
     * Appends the server message unless it is blank or equals the fallback. A 401 returns
     * AccessExpiredException, which clearSessionIfAccessExpired recognizes.
     */
    private fun endpointError(code: Int, responseBody: String?, fallback: String): IllegalStateException {
        val serverMessage = extractMessage(responseBody)
        val message = if (serverMessage.isNullOrBlank() || serverMessage == fallback) {
            fallback
        } else {
            "$fallback: $serverMessage"
        }
        return if (code == 401) {
            AccessExpiredException(message)
        } else {
            IllegalStateException(
                message,
            )
        }
    }

    /**
     * Calls the server's logout for the current session and ignores any error, so changeServer
     * always continues.
     */
    private suspend fun logoutCurrentSession() {
        val session = session.first() ?: return
        runCatching { api().logout(session.bearer()) }
    }

    private suspend fun sendUjianActivity(
        session: AuthSession?,
        type: String,
        description: String,
        eventType: SecurityEventType,
    ) {
        if (session == null) return
        val response = api().sendUjianActivity(
            bearerToken = session.bearer(),
            request = UjianActivityRequest(activityType = type, description = description),
        )
        // Both bodies are read before the success check so that the two parse calls below share
        // the same strings.
        val body = response.body()?.string()
        val errorBody = response.errorBody()?.string()
        // A non-2xx reply throws HttpException, which reportSecurityEvent catches before
        // scheduling background sync.
        if (!response.isSuccessful) {
            Log.w(TAG, "Activity response HTTP ${response.code()} for ${eventType.name}")
            throw HttpException(response)
        }
        Log.d(TAG, "Activity response HTTP ${response.code()} for ${eventType.name}")
        parseUjianActivityResponse(
            code = response.code(),
            body = body,
            errorBody = errorBody,
        )?.let { blockState ->
            Log.w(TAG, "Exam blocked by activity response: ${blockState.reason}")
            _ujianActivityBlock.value = blockState
        }
        parseUjianActivityOutCounter(
            code = response.code(),
            body = body,
            errorBody = errorBody,
        )?.let { outCounter ->
            applyServerOutUjianCounter(outCounter)
        }
    }

    // True when the same activity type was sent within its throttle interval; otherwise records the send time.
    private fun shouldThrottleActivity(activityType: String, eventType: SecurityEventType, nowMillis: Long): Boolean {
        val throttleMs = eventType.activityThrottleMillis()
        if (throttleMs <= 0) return false
        synchronized(activityThrottleLock) {
            // A type with no entry defaults to 0, so its first event is not throttled. For
            // example, with 30000 ms, events at 100000 and 120000 give false and then true.
            val lastMs = activityLastSentAt[activityType] ?: 0L
            if (nowMillis - lastMs < throttleMs) {
                return true
            }
            activityLastSentAt[activityType] = nowMillis
            return false
        }
    }

    /**
     * The participant counts as blocked only when data.status equals 0 and the error flag is not
     * set. The counter comes from data.detail when present.
     */
    private fun parseUjianActivityResponse(code: Int, body: String?, errorBody: String?): UjianActivityBlockState? {
        val responseBody = if (code in 200..299) body else errorBody
        if (responseBody.isNullOrBlank()) return null
        val root = runCatching { json.parseToJsonElement(responseBody).jsonObject }.getOrNull() ?: return null
        if (root["error"]?.asBoolean() == true) return null
        val data = root["data"] as? JsonObject ?: return null
        if (data.intOf("status") != 0) return null
        val blockReason = data.textOf("block_reason", "reason")?.takeIf { it.isNotBlank() } ?: "Akses ujian diblokir"
        return UjianActivityBlockState(
            message = data.textOf("message")?.takeIf { it.isNotBlank() } ?: "Ujian diblokir",
            reason = blockReason,
            outUjianCounter = (data["detail"] as? JsonObject)?.intOf(
                "out_ujian_counter",
                "outUjianCounter",
                "out_ujain_counter",
                "outUjainCounter",
            ),
        )
    }



    /**
     * Reads the out counter from data.detail. A missing or non-object data or detail gives null.
     */
    private fun parseUjianActivityOutCounter(code: Int, body: String?, errorBody: String?): Int? {
        val payload = if (code in 200..299) body else errorBody
        if (payload.isNullOrBlank()) return null
        val root = runCatching { json.parseToJsonElement(payload).jsonObject }.getOrNull() ?: return null
        if (root["error"]?.asBoolean() == true) return null

        val data = root["data"] as? JsonObject ?: return null
        val detail = data["detail"] as? JsonObject ?: return null
        return detail.intOf(
            "out_ujian_counter",
            "outUjianCounter",
            "out_ujain_counter",
            "outUjainCounter"
        )
    }

    /**
     * The multi-window type is split on the detail text. For example, "split-screen" gives
     * "SPLIT_SCREEN" and "freeform" gives "MULTI_WINDOW". Unlisted types send their enum name.
     */
    private fun SecurityEventType.toUjianActivityType(detail: String): String {
        return when (this) {
            SecurityEventType.APP_BACKGROUNDED -> "APP_BACKGROUND"
            SecurityEventType.APP_RESUMED -> "APP_RESUMED"
            SecurityEventType.RECENT_APPS_OPENED -> "RECENT_APPS_OPENED"
            SecurityEventType.SCREEN_OFF -> "SCREEN_OFF"
            SecurityEventType.FLOATING_WINDOW_DETECTED -> "FLOATING_WINDOW_DETECTED"
            SecurityEventType.MULTI_WINDOW_DETECTED -> {
                if (detail.contains("split", ignoreCase = true)) "SPLIT_SCREEN" else "MULTI_WINDOW"
            }
            SecurityEventType.FORCE_CLOSE -> "FORCE_CLOSE"
            SecurityEventType.LOG_OUT -> "LOG_OUT"
            SecurityEventType.NAVIGATION_ATTEMPT -> "LEAVE_EXAM"
            SecurityEventType.SCREEN_MIRRORING_DETECTED -> "SCREEN_MIRRORING_DETECTED"
            else -> name
        }
    }

    /**
     * These types only produce local notices, and syncPendingNow marks them synced without
     * sending.
     */
    private fun SecurityEventType.shouldSendToBackend(): Boolean {
        return when (this) {
            SecurityEventType.APP_RESUMED,
            SecurityEventType.SCREEN_OFF,
            SecurityEventType.NAVIGATION_ATTEMPT,
            SecurityEventType.SCREEN_MIRRORING_DETECTED,
            SecurityEventType.COPY_PASTE_ATTEMPT,
            SecurityEventType.KIOSK_NOT_PERMITTED,
            SecurityEventType.SYNC_RESTORED,
            SecurityEventType.LOCK_TASK_STARTED,
            SecurityEventType.SCREEN_CAPTURE_ATTEMPT,
            SecurityEventType.OUT_UJIAN_COUNTER -> false
            else -> true
        }
    }

    /**
     * Sets the server's count instead of incrementing it. An unchanged count is skipped, and the
     * existing notice id is kept, so the notice moves to the top but keeps its identity.
     */
    private fun applyServerOutUjianCounter(counter: Int?) {
        if (counter == null || counter <= 0) return
        val message = SecurityEventType.OUT_UJIAN_COUNTER.toExamSecurityNoticeMessage() ?: return
        val previous = _examSecurityNotices.value
        val previousNotice = previous.firstOrNull { it.type == SecurityEventType.OUT_UJIAN_COUNTER }
        if (previousNotice?.count == counter) return
        val occurredAt = now()
        val notice = ExamSecurityNotice(
            id = previousNotice?.id ?: occurredAt,
            type = SecurityEventType.OUT_UJIAN_COUNTER,
            message = message,
            count = counter,
            occurredAtEpochMillis = occurredAt
        )
        _examSecurityNotices.value = (listOf(notice) + previous.filterNot { it.type == SecurityEventType.OUT_UJIAN_COUNTER })
            .take(SECURITY_NOTICE_LIMIT)
    }

    /**
     * Increments the count for each shown notice of a type. For example, two APP_BACKGROUNDED
     * notices more than 3000 ms apart give count 2. A throttled event changes nothing.
     */
    private fun recordExamSecurityNotice(type: SecurityEventType, occurredAt: Long) {
        if (securityNoticeExamKey == null) return
        val message = type.toExamSecurityNoticeMessage() ?: return
        if (shouldThrottleSecurityNotice(type, occurredAt)) return
        val previous = _examSecurityNotices.value
        val existing = previous.firstOrNull { it.type == type }
        val notice = ExamSecurityNotice(
            id = occurredAt,
            type = type,
            message = message,
            count = (existing?.count ?: 0) + 1,
            occurredAtEpochMillis = occurredAt
        )
        _examSecurityNotices.value = (listOf(notice) + previous.filterNot { it.type == type }).take(SECURITY_NOTICE_LIMIT)
    }

    /**
     * Compares against the last notice actually shown, under a lock. A zero interval never
     * throttles.
     */
    private fun shouldThrottleSecurityNotice(type: SecurityEventType, occurredAt: Long): Boolean {
        val minIntervalMs = type.securityNoticeThrottleMillis()
        if (minIntervalMs <= 0L) return false
        synchronized(securityNoticeThrottleLock) {
            val lastShownAt = securityNoticeLastShownAt[type] ?: 0L
            if (occurredAt - lastShownAt < minIntervalMs) return true
            securityNoticeLastShownAt[type] = occurredAt
            return false
        }
    }

    /**
     * Types mapped to null, such as APP_RESUMED and KIOSK_NOT_PERMITTED, never produce a notice.
     */
    private fun SecurityEventType.toExamSecurityNoticeMessage(): String? {
        return when (this) {
            SecurityEventType.APP_BACKGROUNDED -> "Keluar dari aplikasi terdeteksi"
            SecurityEventType.RECENT_APPS_OPENED -> "Tombol Home/Recent Apps terdeteksi"
            SecurityEventType.SCREEN_OFF -> "Layar perangkat sempat mati"
            SecurityEventType.FLOATING_WINDOW_DETECTED -> "Overlay atau floating window terdeteksi"
            SecurityEventType.MULTI_WINDOW_DETECTED -> "Split screen atau multi-window terdeteksi"
            SecurityEventType.FORCE_CLOSE -> "Aplikasi tertutup saat ujian aktif"
            SecurityEventType.LOG_OUT -> "Logout saat ujian masih berlangsung"
            SecurityEventType.NAVIGATION_ATTEMPT -> "Percobaan menekan tombol Back terdeteksi"
            SecurityEventType.SCREEN_MIRRORING_DETECTED -> "Screen mirroring atau layar eksternal terdeteksi"
            SecurityEventType.COPY_PASTE_ATTEMPT -> "Percobaan copy/paste/select all diblokir"
            SecurityEventType.SCREEN_CAPTURE_ATTEMPT -> "Percobaan screenshot/rekam layar terdeteksi"
            SecurityEventType.OUT_UJIAN_COUNTER -> "Aktivitas keluar ujian tercatat"
            else -> null
        }
    }

    /**
     * FORCE_CLOSE is never throttled, and unlisted types wait 3000 ms between notices.
     */
    private fun SecurityEventType.securityNoticeThrottleMillis(): Long {
        return when (this) {
            SecurityEventType.SCREEN_OFF -> 5_000L
            SecurityEventType.SCREEN_CAPTURE_ATTEMPT,
            SecurityEventType.FLOATING_WINDOW_DETECTED -> 10_000L
            SecurityEventType.FORCE_CLOSE -> 0L
            SecurityEventType.SCREEN_MIRRORING_DETECTED -> 30_000L
            else -> 3_000L
        }
    }

    /**
     * Unlisted types send the caller's detail text as the description.
     */
    private fun SecurityEventType.toUjianActivityDescription(detail: String): String {
        return when (this) {
            SecurityEventType.SYNC_RESTORED -> "Sinkronisasi aplikasi kembali normal"
            SecurityEventType.FORCE_CLOSE -> "Aplikasi tertutup saat ujian berlangsung"
            SecurityEventType.LOG_OUT -> "Peserta logout saat ujian masih berlangsung"
            SecurityEventType.KIOSK_NOT_PERMITTED -> "Mode kiosk atau lock task tidak aktif pada perangkat"
            SecurityEventType.LOCK_TASK_STARTED -> "Mode kiosk atau lock task berhasil aktif"

            SecurityEventType.APP_BACKGROUNDED -> "Peserta keluar dari aplikasi"
            SecurityEventType.APP_RESUMED -> "Peserta kembali membuka aplikasi ujian"
            SecurityEventType.RECENT_APPS_OPENED -> "Peserta membuka recent apps atau menekan tombol home"
            SecurityEventType.SCREEN_OFF -> "Layar perangkat mati saat ujian"
            SecurityEventType.FLOATING_WINDOW_DETECTED -> "Terdeteksi aplikasi lain menutupi layar ujian"
            SecurityEventType.MULTI_WINDOW_DETECTED -> "Peserta membuka mode multi-window atau split screen"
            SecurityEventType.NAVIGATION_ATTEMPT -> "Peserta mencoba meninggalkan halaman ujian"
            SecurityEventType.SCREEN_MIRRORING_DETECTED -> "Terdeteksi layar eksternal atau screen mirroring"
            SecurityEventType.COPY_PASTE_ATTEMPT -> "Peserta mencoba menggunakan copy, cut, paste, atau select all"
            SecurityEventType.SCREEN_CAPTURE_ATTEMPT -> "Peserta mencoba melakukan screenshot atau screen capture"
            else -> detail
        }
    }

    /**
     * Has no else branch, so the compiler rejects any new SecurityEventType constant until it gets
     * an interval here.
     */
    private fun SecurityEventType.activityThrottleMillis(): Long {
        return when (this) {
            SecurityEventType.SCREEN_OFF,
            SecurityEventType.COPY_PASTE_ATTEMPT -> 5_000L
            SecurityEventType.APP_RESUMED -> 10_000L
            SecurityEventType.SCREEN_CAPTURE_ATTEMPT -> 10_000L
            SecurityEventType.FORCE_CLOSE -> 30_000L
            SecurityEventType.NAVIGATION_ATTEMPT,
            SecurityEventType.SCREEN_MIRRORING_DETECTED -> 30_000L
            SecurityEventType.LOG_OUT,
            SecurityEventType.OUT_UJIAN_COUNTER -> 0L
            SecurityEventType.KIOSK_NOT_PERMITTED,
            SecurityEventType.LOCK_TASK_STARTED,
            SecurityEventType.RECENT_APPS_OPENED,
            SecurityEventType.MULTI_WINDOW_DETECTED,
            SecurityEventType.FLOATING_WINDOW_DETECTED,
            SecurityEventType.SYNC_RESTORED,
            SecurityEventType.APP_BACKGROUNDED -> 60_000L
        }
    }

    /**
     * Trims and validates the token. A failure throws a plain IllegalStateException, which
     * isAccessExpired does not recognize, unlike the one thrown by requireSession.
     */
    private fun AuthSession.bearer(): String {
        val value = token.trim()
        if (!value.isValidMobileAuthToken()) {
            throw IllegalStateException("Sesi login tidak valid. Silakan login kembali.")
        }
        return "Bearer $value"
    }

    private fun now() = System.currentTimeMillis()

    companion object {
        private const val TAG = "TorledexExamActivity"
        // Size of one activity batch in syncPendingNow. A full batch schedules another run.
        private const val ACTIVITY_SYNC_BATCH_LIMIT = 20
        private const val SECURITY_NOTICE_LIMIT = 8
        // The active-exam status that enables notices and skips loading schedules and results.
        private const val ACTIVE_EXAM_STATUS_LIVE = 3
        // The participant status that marks the participant as blocked in active-exam responses.
        private const val ACTIVE_EXAM_PARTICIPANT_STATUS_BLOCKED = 0
    }
}

package id.torledex.exam.data.repository

import id.torledex.exam.data.config.AuthSessionMissingException
import id.torledex.exam.data.config.ServerConfig
import id.torledex.exam.data.config.SessionStore
import id.torledex.exam.data.model.ActiveExamDto
import id.torledex.exam.data.model.AuthSession
import id.torledex.exam.data.model.LoginQrPayload
import id.torledex.exam.data.model.LoginResponse
import id.torledex.exam.data.model.isValidMobileAuthToken
import id.torledex.exam.data.remote.ApiProvider
import id.torledex.exam.data.remote.ExamApi
import id.torledex.exam.data.remote.RealtimeClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class ExamRepository(
    private val sessionStore: SessionStore,
    private val apiProvider: ApiProvider,
    private val realtimeClient: RealtimeClient,
    private val json: Json,
    private val serverConfig: Flow<ServerConfig?>,
    val session: Flow<AuthSession?>,
) {
    private class AccessExpiredException(message: String) : IllegalStateException(message)

    private companion object

    suspend fun connectRealtime(examSessionId: String? = null) {
        // With no server config or no login session, this returns without connecting and without
        // an error.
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

    private suspend fun requireSession(): AuthSession {
        val currentSession = session.first()
            ?: throw AuthSessionMissingException()
        // An invalid token ends the whole local session: realtime is disconnected and the activity
        // block and stored session are cleared before the caller sees the error.
        if (!currentSession.token.isValidMobileAuthToken()) {
            realtimeClient.disconnect()
            clearUjianActivityBlock()
            sessionStore.clear()
            throw AccessExpiredException("Sesi login tidak valid. Silakan login kembali.")
        }
        return currentSession
    }

    private fun parseLoginQrPayload(qrPayload: String): LoginQrPayload {
        // Any decode failure or blank field becomes the same argument error, and the original
        // cause is dropped.
        val payload = runCatching {
            json.decodeFromString(LoginQrPayload.serializer(), qrPayload).also { decoded ->
                require(decoded.noUjian.isNotBlank() && decoded.mobileQrToken.isNotBlank())
            }
        }.getOrElse {
            throw IllegalArgumentException("QR login tidak valid. Format harus berisi n dan q.")
        }
        return payload
    }

    private fun parseHealthResponse(code: Int, body: String?, errorBody: String?) {
        val responseText = if (code in 200..299) body else errorBody
        // A leading byte-order mark is stripped so JSON parsing does not fail on it.
        val cleanText = responseText
            ?.removePrefix("\uFEFF")
            ?.trim()

        if (code !in 200..299) {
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

        val hasError = (root["error"])?.asBoolean()
        if (hasError == true) {
            throw IllegalStateException(root.messageOrDefault("Server menolak validasi health"))
        }

        val status = root.textOf("status")?.lowercase()
        val app = root.textOf("app")?.lowercase()
        val service = root.textOf("service")?.lowercase()
        // All three fields must match, ignoring case, or the server is rejected even with HTTP
        // 2xx.
        if (status != "ok" || app != "torledex-exam" || service != "mobile-api") {
            throw IllegalStateException("Server ditemukan, tetapi bukan backend mobile Torledex Exam.")
        }
    }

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

        val loggedInStatusSj = root.textOf("status")?.lowercase()
        // A manual login that the server reports as already logged in is refused before the HTTP
        // code is checked, so the user sees the proctor-reset message.
        if (isManualLogin && loggedInStatusSj == "loggedin") {
            throw IllegalStateException("User sudah login, minta proktor untuk mereset")
        }

        // Suspend statuses are checked before the HTTP code, so a manual login gets the suspend
        // reason even when the server answers with an error code.
        if (isManualLogin && (loggedInStatusSj == "suspend" || loggedInStatusSj == "susspend" || loggedInStatusSj == "suspended")) {
            throw IllegalStateException(root.loginSuspendReasonOrDefault("Login gagal"))
        }

        if (code !in 200..299) {
            throw IllegalStateException(root.loginMessageOrDefault("Login gagal (HTTP $code)"))
        }

        // For non-manual logins, the logged-in and suspend statuses also count as failures, but
        // they get the server's generic login message.
        val isMobileAuthToken = !isManualLogin && loggedInStatusSj in setOf(
            "loggedin",
            "susspend",
            "suspend",
            "suspended"
        )

        if (isMobileAuthToken) {
            throw IllegalStateException(root.loginMessageOrDefault("Login gagal"))
        }

        // A missing status is accepted; any present status other than "success" fails.
        if (loggedInStatusSj != null && loggedInStatusSj != "success") {
            throw IllegalStateException(root.loginMessageOrDefault("Login gagal"))
        }

        // Only an explicit false fails; a missing or non-boolean success field continues to
        // decoding.
        val success = (root["success"])?.asBoolean()
        if (success == false) {
            throw IllegalStateException(root.loginMessageOrDefault("Login gagal"))
        }

        return runCatching {
            json.decodeFromJsonElement(LoginResponse.serializer(), root)
        }.getOrElse {
            throw IllegalStateException("Response login tidak sesuai format JSON aplikasi (HTTP $code): ${it.message}")
        }
    }

    private fun parseActiveExamResponse(code: Int, body: String?, errorBody: String?): ActiveExamDto? {
        val responseText = if (code in 200..299) body else errorBody
        // A missing-endpoint code means there is no active exam, so it returns null before the
        // body or error code is examined.
        if (code.isMissingEndpointCode()) return null
        val cleanText = responseText
            ?.removePrefix("\uFEFF")
            ?.trim()

        if (code !in 200..299) {
            throw endpointError(code, cleanText, "Gagal mengecek ujian aktif (HTTP $code)")
        }
        // A successful but empty body also means there is no active exam.
        if (cleanText.isNullOrBlank()) return null

        val root = runCatching {
            json.parseToJsonElement(cleanText).jsonObject
        }.getOrElse {
            throw IllegalStateException("Response ujian aktif tidak sesuai format JSON aplikasi (HTTP $code): ${it.message}")
        }

        val success = (root["success"])?.asBoolean()
        val hasError = (root["error"])?.asBoolean()
        if (success == false || hasError == true) {
            throw IllegalStateException(root.messageWithContext("Gagal mengecek ujian aktif"))
        }

        return runCatching {
            // An object under data must yield an exam. An array may yield null. Without a usable
            // data field, the fields are read from the root.
            when (val data = root["data"]) {
                is JsonObject -> data.toActiveExamDto()
                    ?: throw IllegalStateException("Response ujian aktif tidak memiliki status_ujian")
                is JsonArray -> data.activeExamOrNull()
                null -> root.toActiveExamDto()
                else -> root.toActiveExamDto()
            }
        }.getOrElse {
            throw IllegalStateException("Response ujian aktif tidak sesuai format JSON aplikasi (HTTP $code): ${it.message}")
        }
    }

}

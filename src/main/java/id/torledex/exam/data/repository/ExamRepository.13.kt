package id.torledex.exam.data.repository

import android.util.Log
import id.torledex.exam.data.model.AuthSession
import id.torledex.exam.data.model.OptionDto
import id.torledex.exam.data.model.QuestionType
import id.torledex.exam.data.model.SecurityEventType
import id.torledex.exam.data.model.UjianActivityBlockState
import id.torledex.exam.data.model.UjianActivityRequest
import id.torledex.exam.data.remote.ExamApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

// This file shows one part of the ExamRepository class. This part holds the helpers
// that read JSON payloads into exam options and messages, the endpoint error mapping,
// logout, and the reporting of exam activity with its throttle and block handling.
// Members used here and declared elsewhere in the class:
//   private suspend fun api(): ExamApi
//   private fun JsonElement.asBoolean(): Boolean?
//   private fun JsonObject.textOf(vararg keys: String): String?
//   private fun JsonObject.intOf(vararg keys: String): Int?
//   private fun parseUjianActivityOutCounter(code: Int, body: String?, errorBody: String?): Int?
//   private fun applyServerOutUjianCounter(counter: Int?)
//   private fun SecurityEventType.activityThrottleMillis(): Long
//   private fun AuthSession.bearer(): String
class ExamRepository(
    private val sessionStore: SessionStore,
    private val apiProvider: (suspend () -> ExamApi)? = null,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    private val session: Flow<AuthSession?> = sessionStore.session
    private val activityThrottleLock = Any()
    private val activityLastSentAt = mutableMapOf<String, Long>()
    private val _ujianActivityBlock = MutableStateFlow<UjianActivityBlockState?>(null)
    private class AccessExpiredException(message: String) : IllegalStateException(message)

    private fun toOptionDto(obj: JsonObject, index: Int): OptionDto? {
        val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return null
        // text_jawaban is preferred over text here, while fixedOption tries text first.
        val text = obj["text_jawaban"]?.jsonPrimitive?.contentOrNull
            ?: obj["text"]?.jsonPrimitive?.contentOrNull
            ?: return null
        return OptionDto(id = id, label = optionLabel(index), text = text)
    }

    private fun toMatchingPairDto(obj: JsonObject, index: Int): Pair<OptionDto, OptionDto>? {
        // The left side gets a 1-based number and the right side a letter, so index 0 pairs "1"
        // with "A".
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

    // 0 gives "A" and 25 gives "Z". From 26 upward the label is the 1-based number, so 26 gives
    // "27".
    private fun optionLabel(index: Int): String = if (index in 0..25) ('A' + index).toString() else (index + 1).toString()

    private fun JsonObject.message(fallback: String): String =
        this["message"]?.jsonPrimitive?.contentOrNull ?: this["pesan"]?.jsonPrimitive?.contentOrNull ?: fallback

    private fun JsonObject.messageWithContext(fallback: String): String {
        val serverMessage = message(fallback)
        // A server message equal to the fallback, or an absent one, returns the fallback alone
        // instead of repeating it.
        return if (serverMessage == fallback) fallback else "$fallback: $serverMessage"
    }

    private fun extractMessage(responseBody: String?): String? {
        if (responseBody.isNullOrBlank()) return null
        // This check runs before JSON parsing, so a non-JSON page still yields text such as
        // "Undefined offset: 3". It falls back to "Undefined offset" when the phrase has no number
        // after it.
        backendOffsetMessage(responseBody)?.let { return it }
        return runCatching {
            // A missing message gives "", which the blank check turns into null. Unparsable JSON
            // also gives null.
            json.parseToJsonElement(responseBody).jsonObject.message("")
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    private fun backendOffsetMessage(responseBody: String): String? {
        if (!responseBody.contains("undefined offset", ignoreCase = true)) return null
        return Regex("""undefined\s+offset\s*:?\s*\d+""", RegexOption.IGNORE_CASE)
            .find(responseBody)
            ?.value
            ?: "Undefined offset"
    }

    private fun endpointError(code: Int, responseBody: String?, fallback: String): IllegalStateException {
        val serverMessage = extractMessage(responseBody)
        val message = if (serverMessage.isNullOrBlank() || serverMessage == fallback) {
            fallback
        } else {
            "$fallback: $serverMessage"
        }
        // Only 401 maps to AccessExpiredException. It is still an IllegalStateException.
        return if (code == 401) {
            AccessExpiredException(message)
        } else {
            IllegalStateException(
                message,
            )
        }
    }

    private suspend fun logoutCurrentSession() {
        val session = session.first() ?: return
        // Logout failures are ignored, and no call is made without a stored session.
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
            authorization = session.bearer(),
            payload = UjianActivityRequest(type = type, description = description),
        )
        // The bodies are read once into strings before the success check, because an OkHttp
        // ResponseBody can be consumed only once and both parsers below need the text.
        val body = response.body()?.string()
        val errorBody = response.errorBody()?.string()
        if (!response.isSuccessful) {
            Log.w(ACTIVITY_TAG, "Activity response HTTP ${response.code()} for ${eventType.name}")
            // A non-2xx response is thrown before any block state or counter is applied.
            throw HttpException(response)
        }
        Log.d(ACTIVITY_TAG, "Activity response HTTP ${response.code()} for ${eventType.name}")
        parseUjianActivityResponse(
            code = response.code(),
            body = body,
            errorBody = errorBody,
        )?.let { blockState ->
            Log.w(ACTIVITY_TAG, "Exam blocked by activity response: ${blockState.reason}")
            // This only ever sets the block state. Nothing here clears it.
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
    private fun shouldThrottleActivity(throttleToken: String, eventType: SecurityEventType, nowMillis: Long): Boolean {
        val throttleMs = eventType.activityThrottleMillis()
        // A non-positive interval disables throttling and records nothing.
        if (throttleMs <= 0) return false
        synchronized(activityThrottleLock) {
            val lastMs = activityLastSentAt[throttleToken] ?: 0L
            // A missing entry counts as 0. With a 5000 ms interval and a last send at 1000, a call
            // at 4000 is throttled. A call at 6000 passes and is recorded. Throttled calls never
            // move the timestamp, so the window runs from the last real send.
            if (nowMillis - lastMs < throttleMs) {
                return true
            }
            activityLastSentAt[throttleToken] = nowMillis
            return false
        }
    }

    private fun parseUjianActivityResponse(code: Int, body: String?, errorBody: String?): UjianActivityBlockState? {
        // A 2xx response is read from its body and any other code from its error body. From
        // sendUjianActivity, only the 2xx branch is reached.
        val responseBody = if (code in 200..299) body else errorBody
        if (responseBody.isNullOrBlank()) return null
        val root = runCatching { json.parseToJsonElement(responseBody).jsonObject }.getOrNull() ?: return null
        // A payload flagged as an error never produces a block, even if its data says status 0.
        if (root["error"]?.asBoolean() == true) return null
        val data = root["data"] as? JsonObject ?: return null
        // A missing or non-numeric status also returns null, so only an explicit status of 0 marks
        // the exam as blocked.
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

    companion object {
        private const val ACTIVITY_TAG = "TorledexExamActivity"
    }
}

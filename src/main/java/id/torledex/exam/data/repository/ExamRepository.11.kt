package id.torledex.exam.data.repository

import id.torledex.exam.data.config.AuthSessionMissingException
import id.torledex.exam.data.model.ActiveExamDto
import id.torledex.exam.data.model.ExamDto
import id.torledex.exam.data.model.JadwalDto
import id.torledex.exam.data.model.QuestionType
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
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import retrofit2.HttpException

class ExamRepository(
    private val api: ExamApiService? = null,
    private val apiFactory: ((String?) -> ExamApiService?)? = null,
    private val baseUrlProvider: () -> String? = { null },
    private val authTokenProvider: () -> String? = { null },
    private val json: Json = Json { ignoreUnknownKeys = true },
    private val responseThrottler: AnsweredQuestionThrottler = AnsweredQuestionThrottler()
) {
    private class AccessExpiredException(message: String) : IllegalStateException(message)

    private fun JsonObject.toInitialAnswerElement(
        type: QuestionType,
        jawabans: JsonArray
    ): JsonElement? {
        return when (type) {
            QuestionType.PILIHAN_GANDA, QuestionType.PILIHAN_GANDA_BERGAMBAR -> {
                answerIdOf("jawab")?.let(::choiceInitialAnswer)
            }
            // The keys are tried in order and the first text found wins. SUARA below checks
            // "jawab" first instead.
            QuestionType.ESAY -> answerTextOf("esay", "essy", "essay", "jawab")?.let(::essayInitialAnswer)
            QuestionType.SUARA -> answerTextOf("jawab", "esay", "essy", "essay")?.let(::essayInitialAnswer)
            QuestionType.ISIAN -> answerTextOf("esay", "essy", "essay", "jawab", "isian")?.let(::shortInitialAnswer)
            QuestionType.MENJODOHKAN -> matchingInitialAnswer(jawabans)
            QuestionType.BENAR_SALAH -> normalizedAnswerElement("benar_salah")?.let { answer ->
                buildJsonObject {
                    put("index", 0)
                    put("benar_salah", answer)
                }
            }
            QuestionType.MENGURUTKAN -> orderingInitialAnswer(jawabans)
            QuestionType.PILIHAN_GANDA_KOMPLEKS -> normalizedAnswerElement("jawab_complex")?.let { answer ->
                buildJsonObject {
                    put("index", 0)
                    put("jawab_complex", answer)
                }
            }
            QuestionType.SUMBER_DATA -> normalizedAnswerElement("setuju_tidak")?.let { answer ->
                buildJsonObject {
                    put("index", 0)
                    put("setuju_tidak", answer)
                }
            }
        }
    }

    private fun choiceInitialAnswer(optionId: String): JsonElement {
        return buildJsonObject {
            put("index", 0)
            put("jawab", optionId)
            // The same id is written under both keys.
            put("optionId", optionId)
        }
    }

    private fun shortInitialAnswer(value: String): JsonElement {
        return buildJsonObject {
            put("index", 0)
            put("isian", value)
        }
    }

    private fun essayInitialAnswer(value: String): JsonElement {
        return buildJsonObject {
            // The same text is written under both "text" and "essy".
            put("text", value)
            put("essy", value)
        }
    }

    private fun matchingInitialAnswer(jawabans: JsonArray): JsonElement? {
        // The original position is passed, so skipped non-object or unparsable entries do not
        // shift the indexes of later ones. Pair order follows jawabans.
        val pairs = jawabans.mapIndexedNotNull { index, element ->
            (element as? JsonObject)?.toMatchingPairDto(index)?.let { (left, right) ->
                left.id to right.id
            }
        }
        // With no usable pairs there is no initial answer, rather than an empty list.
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

    private fun orderingInitialAnswer(jawabans: JsonArray): JsonElement? {
        val optionIds = jawabans.mapIndexedNotNull { index, element ->
            (element as? JsonObject)?.toOptionDto(index)?.id
        }
        // With no usable options there is no initial answer.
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
        // A non-2xx response still goes through the same decoder, using the error body instead of
        // the body.
        val payload = if (code in 200..299) body else errorBody
        // A blank payload, or one that fails to decode below, falls back to
        // MockExamData.exam(sessionId) instead of throwing.
        if (payload.isNullOrBlank()) return MockExamData.exam(sessionId)

        return runCatching {
            json.decodeFromString(ExamDto.serializer(), payload)
        }.getOrElse {
            MockExamData.exam(sessionId)
        }
    }

    private fun Throwable.isMissingEndpoint(): Boolean {
        // A 404, 405 or 501 is treated as an endpoint the backend does not provide.
        return this is HttpException && code().isMissingEndpointCode()
    }

    private fun Throwable.isAccessExpired(): Boolean {
        // A missing auth session, an internal expiry and an HTTP 401 are all handled as expired
        // access.
        return this is AuthSessionMissingException ||
            this is AccessExpiredException ||
            (this is HttpException && code() == 401)
    }

    private fun Throwable.isBackendOffsetError(): Boolean {
        // This matches on the message text, ignoring case. A null message never matches.
        return message?.contains("undefined offset", ignoreCase = true) == true
    }

    private fun Int.isMissingEndpointCode(): Boolean {
        return this == 404 || this == 405 || this == 501
    }

    private fun JsonElement.asInt(): Int? {
        val primitive = jsonPrimitive
        val content = primitive.contentOrNull?.trim()
        // A number or numeric string is accepted, with any fraction truncated. For example, "3.7"
        // gives 3 and " 12 " gives 12. jsonPrimitive throws for an object or array.
        return primitive.intOrNull
            ?: content?.toIntOrNull()
            ?: content?.toDoubleOrNull()?.toInt()
    }

    private fun JsonElement.asBoolean(): Boolean? {
        val primitive = jsonPrimitive
        val content = primitive.contentOrNull
        // Besides JSON booleans, the strings "1"/"0" and "true"/"false" are accepted in any case.
        // Anything else gives null.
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
        // An entry with no status under any of these keys yields null and is dropped by
        // activeExamOrNull.
        val statusUjian = intOf("status_ujian", "statusUjian") ?: intOf("status") ?: return null
        // A malformed embedded jadwal only loses that field, and jadwalId can still come from the
        // flat keys or the nested object.
        val embeddedJadwal = runCatching { decodeEmbeddedJadwalOrNull() }.getOrNull()
        return ActiveExamDto(
            jadwalId = textOf("jadwal_id", "jadwalId")
                ?: embeddedJadwal?.id
                ?: objectOf("jadwal", "jadwal_detail")?.textOf("id", "jadwal_id"),
            statusUjian = statusUjian,
            jadwal = embeddedJadwal,
            outUjianCounter = intOf("out_ujian_counter", "outUjianCounter", "out_ujain_counter", "outUjainCounter"),
            pesertaStatus = if (hasExplicitUjianStatus) {
                intOf("status", "peserta_status", "pesertaStatus", "participant_status", "participantStatus")
            } else {
                // Here "status" was already read as the exam status, so it is not reused for the
                // participant.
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
        return activeCandidates.firstOrNull { it.statusUjian == 3 }
            ?: activeCandidates.firstOrNull { it.statusUjian == 0 || it.statusUjian == 2 }
            ?: activeCandidates.firstOrNull()
    }

    private fun JsonElement.decodeAsJadwalOrNull(): JadwalDto? {
        return runCatching { json.decodeFromJsonElement(JadwalDto.serializer(), this) }.getOrNull()
    }

    private companion object
}

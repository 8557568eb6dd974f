package id.torledex.exam.data.repository

import id.torledex.exam.data.model.ExamDto
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ExamRepository(

) {
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }

    private companion object

    private fun JsonElement.toUjianAnswerRequest(jawabanId: String): JsonObject {
        // A non-object answer yields null here, so the request then carries only jawaban_id and
        // index 0.
        val answerObject = runCatching { jsonObject }.getOrNull()
        val optionId = answerObject?.get("optionId")?.jsonPrimitive?.contentOrNull
        val directJawab = answerObject?.get("jawab")
        val index = answerObject?.get("index")
        val essayText = answerObject?.get("text")?.jsonPrimitive?.contentOrNull
        val simulationNotes = answerObject?.get("notes")?.jsonPrimitive?.contentOrNull

        return buildJsonObject {
            put("jawaban_id", jawabanId)

            // The index defaults to 0 unless the answer carries its own.
            when {
                index != null -> put("index", index)
                optionId != null -> put("index", 0)
                directJawab != null -> put("index", 0)
                essayText != null -> put("index", 0)
                simulationNotes != null -> put("index", 0)
                else -> put("index", 0)
            }

            if (optionId != null) put("jawab", optionId)
            // A raw "jawab" replaces the optionId written just above.
            if (directJawab != null) put("jawab", directJawab)

            // Essay text, notes and both essay spellings are all sent as "essy".
            if (essayText != null) put("essy", essayText)
            if (simulationNotes != null) put("essy", simulationNotes)
            // Later puts overwrite earlier ones under the same key, so when several are present
            // "esay" wins, then "essy", then notes, then text.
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

    private fun parsePesertaAuthenticatedResponse(
        code: Int,
        body: String?,
        errorBody: String?,
    ) {
        // Non-2xx responses read errorBody, so endpointError gets the server's message.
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
        // Only an explicit false success or true error fails. Missing flags pass.
        if (success == false || error == true) {
            throw IllegalStateException(root.messageWithContext("Gagal memvalidasi peserta"))
        }
        val data = root["data"]
        // The peer check only requires a "data" object. Its contents are not read.
        require(data is JsonObject) { "Response validasi peserta tidak memiliki data peserta" }
    }

    private fun parseFilledUjianResponse(
        sessionId: String,
        code: Int,
        body: String?,
        errorBody: String?,
    ): ExamDto {
        val responseText = if (code in 200..299) body else errorBody
        // Missing-endpoint codes return mock data before any status or body check.
        if (isMissingEndpointCode(code)) return MockExamData.exam(sessionId)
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

            val detail = root["detail"] as? JsonObject
            val data = root["data"] as? JsonArray ?: JsonArray(emptyList())
            // Numbers follow the position in data, so a skipped non-object element leaves a gap in
            // the numbering.
            val questions = data.mapIndexedNotNull { index, element ->
                (element as? JsonObject)?.toQuestionDto(number = index + 1)
            }
            // If two answers share an id, toMap keeps the last one.
            val initialAnswers = data.mapNotNull { element ->
                (element as? JsonObject)?.toInitialAnswerPair()
            }.toMap()

            // require throws IllegalArgumentException, which the getOrElse below rewraps as a
            // format error rather than passing it through.
            require(questions.isNotEmpty()) { "Data soal ujian kosong" }

            val sisaWaktuSeconds = detail?.get("sisa_waktu")?.asInt()
            // Rounds seconds up to whole minutes: 61 gives 2 and 60 gives 1. A missing value gives
            // 0, which is raised to 1 below.
            val durationMinutes = ((sisaWaktuSeconds ?: 0) + 59) / 60

            ExamDto(
                id = detail?.textOf("id") ?: detail?.textOf("jadwal_id", "jadwalId") ?: sessionId,
                jadwalId = detail?.textOf("jadwal_id", "jadwalId"),
                title = "Ujian",
                durationMinutes = durationMinutes.coerceAtLeast(1),
                remainingTimeSeconds = sisaWaktuSeconds,
                serverTime = detail?.get("created_at")?.jsonPrimitive?.contentOrNull,
                questions = questions,
                initialAnswers = initialAnswers,
            )
        }.getOrElse { error ->
            if (error is IllegalStateException) throw error
            throw IllegalStateException("Response soal ujian tidak sesuai format JSON aplikasi (HTTP $code): ${error.message}")
        }
    }

    /**
     * Builds a pair only for entries marked answered == 1 that have an id and a readable answer.
     * All other entries give null.
     */
    private fun JsonObject.toInitialAnswerPair(): Pair<String, JsonElement>? {
        val answered = intOf("answered")
        if (answered != 1) return null

        val jawabanId = textOf("id") ?: return null
        val soal = this["soal"] as? JsonObject
        val data = soal?.get("jawabans") as? JsonArray ?: JsonArray(emptyList())
        val options = data.mapIndexedNotNull { index, element ->
            (element as? JsonObject)?.toOptionDto(index = index)
        }
        val type = soal?.get("tipe_soal")?.asInt().toQuestionType(hasOptions = options.isNotEmpty())
        val value = toInitialAnswerElement(type, data) ?: return null
        return jawabanId to value
    }

}

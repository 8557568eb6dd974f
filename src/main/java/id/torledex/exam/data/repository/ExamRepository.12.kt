package id.torledex.exam.data.repository

import id.torledex.exam.data.model.JadwalDto
import id.torledex.exam.data.model.JadwalSettingDto
import id.torledex.exam.data.model.MediaDto
import id.torledex.exam.data.model.MediaType
import id.torledex.exam.data.model.QuestionDto
import id.torledex.exam.data.model.QuestionType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class ExamRepository constructor(
    private val json: Json
) {
    private fun decodeAsJadwalSettingOrNull(element: JsonElement): JadwalSettingDto? {
        return runCatching { json.decodeFromJsonElement(JadwalSettingDto.serializer(), element) }.getOrNull()
    }

    // Falls back to building the schedule from flat fields when no nested "jadwal" object decodes.
    private fun decodeEmbeddedJadwalOrNull(obj: JsonObject): JadwalDto? {
        // Any exception while decoding or reading fields yields null rather than propagating.
        return runCatching {
            obj["jadwal"]?.let { decodeAsJadwalOrNull(it) }
                ?: obj["jadwal_detail"]?.let { decodeAsJadwalOrNull(it) }
                ?: run {
                    val id = obj.textOf("id", "jadwal_id")
                    val alias = obj.textOf("alias", "nama", "mapel")
                    val lama = obj.intOf("lama")
                    val mulai = obj.textOf("mulai")
                    val tanggal = obj.textOf("tanggal")
                    // All five flat fields are required; only "setting" may be missing, in which
                    // case a default JadwalSettingDto is used.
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
        }.getOrElse { null }
    }

    /**
     * The first key with non-blank trimmed primitive text wins; a key holding an object or array
     * throws in jsonPrimitive, which is caught, so the next key is tried.
     */
    private fun JsonObject.textOf(vararg keys: String): String? {
        return keys.firstNotNullOfOrNull { key ->
            runCatching { this[key]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() } }.getOrNull()
        }
    }

    /**
     * Lookup order is top-level keys, then those keys inside "data", "errors" or "error" objects,
     * then "data" or "errors" as plain text, then the default.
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
     * Reason keys are tried first; otherwise the message lookup decides, so the default is used
     * only when neither is found.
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
     * Trimmed text counts only if it is not blank, "[]", "{}" or "null" in any case; "0" passes
     * only when allowZero is set, so answer ids reject "0" but answer text keeps it.
     */
    private fun String.isMeaningfulAnswerText(allowZero: Boolean): Boolean {
        val trimmed = trim()
        return trimmed.isNotBlank() &&
            (allowZero || trimmed != "0") &&
            trimmed != "[]" &&
            trimmed != "{}" &&
            !trimmed.equals("null", ignoreCase = true)
    }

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
        // A primitive like "[1,2]" becomes a real array; if parsing fails, the original primitive
        // is kept and judged as text.
        val decoded = when (this) {
            is JsonPrimitive -> {
                val text = contentOrNull?.trim().orEmpty()
                if (text.startsWith("[") || text.startsWith("{")) {
                    runCatching { json.parseToJsonElement(text) }.getOrNull() ?: this
                } else {
                    this
                }
            }
            else -> this
        }
        // An empty array or object, or text that is blank, "0" or "null", yields null.
        return decoded.takeIf { it.isMeaningfulAnswer() }
    }

    private fun JsonElement.isMeaningfulAnswer(): Boolean {
        return when (this) {
            is JsonArray -> isNotEmpty()
            is JsonObject -> isNotEmpty()
            is JsonPrimitive -> contentOrNull?.trim().orEmpty().isMeaningfulAnswerText(allowZero = false)
        }
    }

    private fun JsonObject.toQuestionDto(number: Int): QuestionDto? {
        val soal = this["soal"] as? JsonObject ?: return null
        // A missing or non-array "jawabans" gives an empty option list.
        val rawOptions = soal["jawabans"] as? JsonArray ?: JsonArray(emptyList())
        val standardOptions = rawOptions.mapIndexedNotNull { index, element ->
            (element as? JsonObject)?.toOptionDto(index)
        }
        // The flag tells the mapping whether any option object parsed.
        val type = soal["tipe_soal"]?.asInt().toQuestionType(standardOptions.isNotEmpty())
        // Pairs are built only for MATCHING; other types get no match targets, and matching
        // questions take options from the pair firsts rather than standardOptions.
        val matchingPairs = if (type == QuestionType.MATCHING) {
            rawOptions.mapIndexedNotNull { index, element ->
                (element as? JsonObject)?.toMatchingPairDto(index)
            }
        } else {
            emptyList()
        }
        val options = if (type == QuestionType.MATCHING) matchingPairs.map { it.first } else standardOptions
        val matchTargets = matchingPairs.map { it.second }
        val prompt = soal["pertanyaan"]?.jsonPrimitive?.contentOrNull.orEmpty()
        // This check runs after options are built, so a blank prompt still drops the whole
        // question.
        if (prompt.isBlank()) return null
        // The outer id wins over the soal id; with neither, question 3 gets "question-3".
        val id = this["id"]?.jsonPrimitive?.contentOrNull
            ?: soal["id"]?.jsonPrimitive?.contentOrNull
            ?: "question-$number"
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
            matchTargets = matchTargets,
            media = media,
            sourceJson = soal
        )
    }

}

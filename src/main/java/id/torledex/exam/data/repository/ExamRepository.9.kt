package id.torledex.exam.data.repository

import id.torledex.exam.data.model.ExamResultDto
import id.torledex.exam.data.model.JadwalDto
import id.torledex.exam.data.model.JadwalPesertaResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Turns an HTTP status code and its raw bodies into results. Every failure surfaces as
 * IllegalStateException, so callers need only one catch.
 */
class ExamRepository(private val json: Json) {

    private fun parseSchedulesResponse(code: Int, body: String?, errorBody: String?): List<JadwalDto> {
        // On a non-2xx code the error body is read instead, so endpointError can see what the
        // server sent.
        val responseBody = if (code in 200..299) body else errorBody

        // Must run before the generic non-2xx check, or a missing endpoint would throw instead of
        // falling back to MockExamData.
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
            // Either flag alone marks failure. A body with neither flag is treated as success.
            if (success == false || error == true) {
                val message = root.messageOrDefault("Gagal memuat jadwal ujian")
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

        // Unlike schedules, a missing endpoint or a blank 2xx body means "no results yet" and
        // yields an empty list rather than mock data or an error.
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
                throw IllegalStateException(root.messageOrDefault("Gagal memuat hasil ujian"))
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

    private fun JsonObject.toExamResultDto(): ExamResultDto? {
        // Entries where none of these keys yields text are dropped by the caller's mapNotNull, so
        // one malformed entry does not fail the whole list.
        val alias = textOf("alias", "nama", "mapel") ?: return null
        // A missing, null or blank score shows as "-".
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

        // Only parsing is inside runCatching. The flag check below throws outside it, so its
        // message reaches the caller unwrapped.
        val root = runCatching { json.parseToJsonElement(responseBody).jsonObject }.getOrElse { error ->
            throw IllegalStateException("Response pilih ujian tidak sesuai format JSON aplikasi (HTTP $code): ${error.message}")
        }
        val success = root["success"]?.asBoolean()
        val error = root["error"]?.asBoolean()
        if (success == false || error == true) {
            val message = root.messageOrDefault("Gagal memilih ujian")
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
            val message = root.messageOrDefault("Gagal memulai ujian")
            throw IllegalStateException(message)
        }
    }

    private fun parseSaveUjianAnswerResponse(code: Int, body: String?, errorBody: String?) {
        val responseBody = if (code in 200..299) body else errorBody
        if (code !in 200..299) {
            throw endpointError(code, responseBody, "Gagal menyimpan jawaban (HTTP $code)")
        }
        if (responseBody.isNullOrBlank()) return

        val root = runCatching { json.parseToJsonElement(responseBody).jsonObject }.getOrElse { error ->
            throw IllegalStateException("Response simpan jawaban tidak sesuai format JSON aplikasi (HTTP $code): ${error.message}")
        }
        val success = root["success"]?.asBoolean()
        val error = root["error"]?.asBoolean()
        if (success == false || error == true) {
            val message = root.messageOrDefault("Gagal menyimpan jawaban")
            throw IllegalStateException(message)
        }
    }

    private fun parseFinishUjianResponse(code: Int, body: String?, errorBody: String?): String {
        val responseBody = if (code in 200..299) body else errorBody
        if (code !in 200..299) {
            throw endpointError(code, responseBody, "Gagal mengakhiri ujian (HTTP $code)")
        }
        // With no body there is no server message, so the default success text is returned.
        if (responseBody.isNullOrBlank()) return "Ujian berhasil diselesaikan"

        val root = runCatching { json.parseToJsonElement(responseBody).jsonObject }.getOrElse { error ->
            throw IllegalStateException("Response selesai ujian tidak sesuai format JSON aplikasi (HTTP $code): ${error.message}")
        }
        val success = root["success"]?.asBoolean()
        val error = root["error"]?.asBoolean()
        if (success == false || error == true) {
            val message = root.messageOrDefault("Gagal mengakhiri ujian")
            throw IllegalStateException(message)
        }

        // The server's message is preferred when present, otherwise the same default as an empty
        // body.
        return root.messageOrDefault("Ujian berhasil diselesaikan")
    }

    private companion object
}

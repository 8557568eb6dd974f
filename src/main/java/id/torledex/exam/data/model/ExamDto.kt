/*
 * Holds one exam decoded by kotlinx.serialization: fields with defaults may be missing from the
 * JSON, while questions must be present.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ExamDto(
    val id: String,
    val jadwalId: String? = null,
    val title: String,
    val durationMinutes: Int,
    val remainingSeconds: Int? = null,
    val startedAt: String? = null,
    val questions: List<QuestionDto>,
    val initialAnswers: Map<String, JsonElement> = emptyMap(),
)

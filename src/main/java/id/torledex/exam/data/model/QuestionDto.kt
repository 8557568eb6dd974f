/*
 * Holds one exam question decoded by kotlinx.serialization.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only id, number, type and prompt are required; absent lists decode as empty, simulationUrl as
 * null and metadata as an empty object.
 */
@Serializable
data class QuestionDto(
    val id: String,
    val number: Int,
    val type: QuestionType,
    val prompt: String,
    val options: List<OptionDto> = emptyList(),
    val matchingTargets: List<OptionDto> = emptyList(),
    val media: List<MediaDto> = emptyList(),
    val simulationUrl: String? = null,
    val metadata: JsonObject = JsonObject(emptyMap()),
)

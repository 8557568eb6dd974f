/*
 * Keeps success and error as raw JSON of any shape; a missing data field decodes to an empty list.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class JadwalPesertaResponse(
    val success: JsonElement? = null,
    val error: JsonElement? = null,
    val data: List<JadwalDto> = emptyList()
)

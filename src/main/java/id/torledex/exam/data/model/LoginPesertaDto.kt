/*
 * Holds a participant record from login JSON, where id and sesi may be any JSON value.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class LoginPesertaDto(
    val id: JsonElement,
    val nama: String,
    @SerialName("no_ujian") val noUjian: String,
    val sesi: JsonElement
) {
    /**
     * sesi is dropped, and id is converted with asText.
     */
    fun toParticipantDto(): ParticipantDto = ParticipantDto(
        id.asText(),
        nama,
        noUjian
    )
}

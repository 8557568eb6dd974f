/*
 * Serializable request body that writes jadwalId under the serialized key jadwal_id, alongside a
 * token.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StartUjianRequest(
    @SerialName("jadwal_id")
    val jadwalId: String,
    val token: String = "",
)

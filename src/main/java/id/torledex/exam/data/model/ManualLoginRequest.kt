/*
 * JSON body for a manual login, with noUjian sent as no_ujian.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ManualLoginRequest(
    @SerialName("no_ujian") val noUjian: String,
    val password: String,
)

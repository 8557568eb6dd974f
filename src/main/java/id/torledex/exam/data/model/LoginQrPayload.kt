/*
 * Reads the JSON keys n and q into noUjian and mobileQrToken.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginQrPayload(
    @SerialName("n") val noUjian: String,
    @SerialName("q") val mobileQrToken: String
)

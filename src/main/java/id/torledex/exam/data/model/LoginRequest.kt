/*
 * Serializes noUjian and mobileQrToken under keys n and q, the same layout as LoginQrPayload.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    @SerialName("n") val noUjian: String,
    @SerialName("q") val mobileQrToken: String
)

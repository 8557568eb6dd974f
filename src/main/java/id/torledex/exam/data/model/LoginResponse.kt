/*
 * Converts a login reply, whose fields may arrive under alternate names, into an AuthSession. It
 * throws with the server's message when the status or success flags reject the login, and throws
 * when the token or participant data is missing or malformed.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class LoginResponse(
    val success: JsonElement? = null,
    val status: String? = null,
    val message: String? = null,
    val pesan: String? = null,
    val token: String? = null,
    val data: LoginPesertaDto? = null,
    val peserta: LoginPesertaDto? = null
) {
    fun toAuthSession(): AuthSession {
        // message wins over pesan and blank values are skipped, so message "" with pesan "x"
        // yields "x".
        val responseMessage = message?.takeIf { it.isNotBlank() }
            ?: pesan?.takeIf { it.isNotBlank() }
            ?: "Login gagal"
        val normalizedStatus = status?.trim()?.lowercase()
        if (normalizedStatus in setOf("loggedin", "susspend", "suspend", "suspended")) {
            error(responseMessage)
        }
        val statusSuccess = status?.trim()?.equals("success", ignoreCase = true)
        // An explicit status other than "success" always fails. Otherwise a non-null asBoolean
        // result from success decides, falling back to status being "success".
        val loginSucceeded = if (statusSuccess == false) {
            false
        } else {
            success?.asBoolean() ?: (statusSuccess == true)
        }
        if (!loginSucceeded) error(responseMessage)

        val apiToken = requireNotNull(token) { "Token login tidak ditemukan" }.trim()
        require(apiToken.isNotBlank()) { "Token login kosong" }
        require(apiToken.isValidMobileAuthToken()) { "Format token login tidak valid. Silakan login ulang." }
        // data is preferred over peserta when both are present.
        val participantDto = requireNotNull(data ?: peserta) { "Data peserta tidak ditemukan" }
        return AuthSession(
            token = apiToken,
            examSessionId = participantDto.sesi.asText(),
            participant = participantDto.toParticipantDto()
        )
    }
}

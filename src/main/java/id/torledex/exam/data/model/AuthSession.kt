/*
 * Serializable bundle of a token, an exam session id and participant details.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthSession(
    val token: String,
    val examSessionId: String,
    val participant: ParticipantDto
)

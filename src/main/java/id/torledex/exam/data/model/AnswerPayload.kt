/*
 * Serializable answer to one question in an exam session, with the raw JSON answer, the device and
 * an epoch-millisecond update time.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AnswerPayload(
    val examSessionId: String,
    val questionId: String,
    val answer: JsonElement,
    val deviceId: String,
    val updatedAtEpochMillis: Long
)

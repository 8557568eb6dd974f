/*
 * Carries one participant's id, name and number as a kotlinx.serialization record, with serialized
 * keys taken from the property names.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantDto(
    val id: String,
    val name: String,
    val number: String
)

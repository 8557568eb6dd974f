/*
 * Carries one option's id, label and text as a kotlinx.serialization record, with serialized keys
 * taken from the property names.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OptionDto(
    val id: String,
    val label: String,
    val text: String
)

/*
 * A media item decoded from JSON; title is null when the field is absent.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MediaDto(
    val id: String,
    val type: MediaType,
    val url: String,
    val title: String? = null,
)

/*
 * Serializable request body pairing a description with activityType, which is written under the
 * serialized key activity_type.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UjianActivityRequest(
    @SerialName("activity_type")
    val activityType: String,
    val description: String,
)

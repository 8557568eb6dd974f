/*
 * Keeps token as raw JSON of any type, null when absent.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class JadwalSettingDto(
    val token: JsonElement? = null
)

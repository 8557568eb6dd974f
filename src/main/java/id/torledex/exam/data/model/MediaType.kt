/*
 * Media kinds, matched in JSON by their exact constant names.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class MediaType {
    IMAGE,
    AUDIO,
    VIDEO,
}

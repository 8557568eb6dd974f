/*
 * Serializable schedule record; whether a token is required is read from its nested setting.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.Serializable

/**
 * A missing setting field in input decodes to a default JadwalSettingDto.
 */
@Serializable
data class JadwalDto(
    val id: String,
    val alias: String,
    val lama: Int,
    val mulai: String,
    val tanggal: String,
    val setting: JadwalSettingDto = JadwalSettingDto(),
) {
    /**
     * A null token setting means no token.
     */
    fun requiresToken(): Boolean = setting.token?.asBoolean() ?: false
}

/*
 * Data holder that requires only jadwalId, which may be null, and statusUjian; every other field
 * defaults to null.
 */
package id.torledex.exam.data.model

data class ActiveExamDto(
    val jadwalId: String?,
    val statusUjian: Int,
    val jadwal: JadwalDto? = null,
    val outUjianCounter: Int? = null,
    val participantStatus: Int? = null,
    val blockReason: String? = null,
)

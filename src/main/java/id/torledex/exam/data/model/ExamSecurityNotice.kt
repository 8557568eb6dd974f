/*
 * Holds a security event's type, message, repeat count and epoch-millisecond time.
 */
package id.torledex.exam.data.model

data class ExamSecurityNotice(
    val id: Long,
    val type: SecurityEventType,
    val message: String,
    val count: Int = 1,
    val occurredAtEpochMillis: Long,
)

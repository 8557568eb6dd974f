/*
 * Row of the security events table; id is generated on insert, and synced starts false, so a new
 * event stays pending until it is marked.
 */
package id.torledex.exam.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "security_events")
data class SecurityEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val examSessionId: String?,
    val participantId: String?,
    val type: String,
    val detail: String,
    val deviceId: String,
    val occurredAtEpochMillis: Long,
    @ColumnInfo(defaultValue = "0") val synced: Boolean = false,
)

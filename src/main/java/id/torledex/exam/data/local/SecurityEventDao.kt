/*
 * Logs security events and reads them back in batches: pendingForSession reads unsynced events
 * oldest first, markSynced flags each one as sent, and countRecentForSessionType counts events of
 * one type since a given time.
 */
package id.torledex.exam.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SecurityEventDao {
    @Insert
    suspend fun insert(event: SecurityEventEntity): Long

    /**
     * Also returns unsynced events that have no session, with at most 100 rows by default.
     */
    @Query("SELECT * FROM security_events WHERE synced = 0 AND (examSessionId = :examSessionId OR examSessionId IS NULL) ORDER BY occurredAtEpochMillis ASC LIMIT :limit")
    suspend fun pendingForSession(examSessionId: String, limit: Int = 100): List<SecurityEventEntity>

    @Query("UPDATE security_events SET synced = 1 WHERE id = :id")
    suspend fun markSynced(id: Long)

    @Query("UPDATE security_events SET synced = 1 WHERE examSessionId IS NULL")
    suspend fun markPendingOutsideSessionSynced()

    @Query("SELECT COUNT(*) FROM security_events WHERE examSessionId = :examSessionId AND type = :type AND occurredAtEpochMillis >= :sinceEpochMillis")
    suspend fun countRecentForSessionType(examSessionId: String, type: String, sinceEpochMillis: Long): Int
}

/*
 * Keeps one answer per session and question: upsert writes rows, dirtyAnswers lists unsent ones
 * oldest first, and markSynced clears their flag after sending.
 */
package id.torledex.exam.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AnswerDao {
    /**
     * REPLACE overwrites the row with the same session and question key, so a second answer takes
     * the place of the first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(answer: AnswerEntity)

    /**
     * Room emits a new list each time the answers table changes.
     */
    @Query("SELECT * FROM answers WHERE examSessionId = :examSessionId")
    fun observeForSession(examSessionId: String): Flow<List<AnswerEntity>>

    @Query("SELECT * FROM answers WHERE examSessionId = :examSessionId AND questionId = :questionId LIMIT 1")
    suspend fun findForQuestion(examSessionId: String, questionId: String): AnswerEntity?

    @Query("SELECT * FROM answers WHERE dirty = 1 ORDER BY updatedAtEpochMillis ASC")
    suspend fun dirtyAnswers(): List<AnswerEntity>

    @Query("UPDATE answers SET dirty = 0 WHERE examSessionId = :examSessionId AND questionId = :questionId")
    suspend fun markSynced(examSessionId: String, questionId: String)

    @Query("DELETE FROM answers WHERE examSessionId = :examSessionId AND questionId = :questionId")
    suspend fun deleteForQuestion(examSessionId: String, questionId: String)

    /**
     * Removes every answer of the session in one statement.
     */
    @Query("DELETE FROM answers WHERE examSessionId = :examSessionId")
    suspend fun deleteForSession(examSessionId: String)
}

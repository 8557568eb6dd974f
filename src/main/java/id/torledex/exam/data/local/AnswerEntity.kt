/*
 * Row of the answers table; the session and question pair is its key, so each question holds one
 * answer.
 */
package id.torledex.exam.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "answers", primaryKeys = ["examSessionId", "questionId"])
data class AnswerEntity(
    val examSessionId: String,
    val questionId: String,
    val answerJson: String,
    val updatedAtEpochMillis: Long,
    @ColumnInfo(defaultValue = "0") val dirty: Boolean,
)

/*
 * Room database holding the answer and security event tables and handing out their DAOs.
 */
package id.torledex.exam.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [AnswerEntity::class, SecurityEventEntity::class],
    version = 1,
    exportSchema = true,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun answerDao(): AnswerDao
    abstract fun securityEventDao(): SecurityEventDao

    companion object {
        /**
         * Each call builds a new instance over the same database file.
         */
        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "torledex_exam.db").build()
    }
}

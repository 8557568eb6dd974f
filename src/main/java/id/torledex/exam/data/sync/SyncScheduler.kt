/*
 * Queues a unique one-time SyncWorker that runs the repository's syncPendingNow. With
 * APPEND_OR_REPLACE, a new request runs after one already queued. If that one failed or was
 * cancelled, the new request starts a fresh chain instead. The worker finds the repository through
 * ExamApplication's container.
 */
package id.torledex.exam.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import id.torledex.exam.ExamApplication

/**
 * Schedules one background run of the repository's sync; a failed run is retried with backoff.
 */
object SyncScheduler {
    private const val WORK_NAME = "sync-pending"

    fun enqueue(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<SyncWorker>().build(),
        )
    }
}

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as ExamApplication).container.repository
        // Any exception becomes Result.retry, so WorkManager runs the work again later with its
        // default backoff.
        return runCatching { repository.syncPendingNow() }
            .fold(onSuccess = { Result.success() }, onFailure = { Result.retry() })
    }
}

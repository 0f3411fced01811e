package cloud.norlabex.jobs

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Sends the queued tracked calls and their recordings; WorkManager retries while calls are pending or a send fails. */
class PhoneUploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        if (runCatching { PhoneSync.sync(applicationContext as JobsApplication) }.getOrDefault(false)) Result.success() else Result.retry()
}

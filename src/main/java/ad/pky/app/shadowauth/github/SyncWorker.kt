/*
 * Runs the repository sync as background work and schedules it as one named hourly job through
 * WorkManager. doWork reaches the repository through the application's container, so the
 * application context must be a ShadowApp or the cast throws. Any error thrown by sync returns
 * retry rather than failure, so WorkManager schedules the run again.
 */
package ad.pky.app.shadowauth.github

import ad.pky.app.shadowauth.ShadowApp

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

class SyncWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val app = applicationContext as ShadowApp
        val repository = app.container.repository
        return try {
            // Perform sync
            repository.sync()

            Result.success()
        } catch (e: Throwable) {
            Result.retry()
        }
    }

    companion object {
        private const val SYNC_WORK_NAME = "shadowauth_github_sync"

        fun startPeriodicSync(context: Context) {
            val request = PeriodicWorkRequest.Builder(
                SyncWorker::class.java,
                1, TimeUnit.HOURS // Repeat every hour
            )
            .setInitialDelay(10, TimeUnit.MINUTES) // Wait 10 mins before first run
            .build()

            // Under KEEP, a second call leaves the existing schedule and its timing as they are,
            // so repeated calls never restart the ten-minute delay.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                SYNC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP, // Keep existing if already running
                request
            )
        }

        fun stopPeriodicSync(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(SYNC_WORK_NAME)
        }
    }
}

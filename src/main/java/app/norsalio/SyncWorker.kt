/*
 * Runs a background sync that refreshes the repository once the settings report isSet, then makes
 * a best-effort friend notification check. schedule registers it as unique periodic work named
 * digest-sync that runs every four hours and only while a network is connected.
 */
package app.norsalio

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class SyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val settings = Settings(applicationContext).get()
            // When settings are not set, nothing is synced and the worker still returns success,
            // so it is not retried.
            if (settings.isSet) {
                Repository(applicationContext).sync()
                // Friend notifications piggyback on this sync. Best-effort: a
                // failure here must not fail the sync around it.
                runCatching { FriendNotifications.check(applicationContext, settings) }
            }
            // This is also reached when the friend check throws, because runCatching swallows that
            // error.
            Result.success()
        } catch (e: Exception) {
            // Retry on failure; give up after three attempts.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }

    companion object {
        /** Schedule (or keep) the periodic background sync. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<SyncWorker>(4, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // KEEP leaves an already enqueued digest-sync request in place, so repeated calls to
            // schedule do not restart its four-hour period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "digest-sync",
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }
}

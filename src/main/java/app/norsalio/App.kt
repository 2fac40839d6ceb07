package app.norsalio

import android.app.Application
import androidx.work.Configuration

/** Schedules the background sync when the app starts. */
class App : Application(), Configuration.Provider {
    // WorkManager initialises itself on first use from this, wherever the startup provider hasn't.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // This runs on every process start, so scheduling is requested again each time.
        SyncWorker.schedule(this)
    }
}

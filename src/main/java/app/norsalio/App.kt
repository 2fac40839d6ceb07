package app.norsalio

import android.app.Application

/** Schedules the background sync when the app starts. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // This runs on every process start, so scheduling is requested again each time.
        SyncWorker.schedule(this)
    }
}

package com.valvovel.flowmind.ui

import android.app.Activity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs work on a single background thread and delivers the result on the UI thread, unless
 * the activity has been destroyed meanwhile.
 */
object Background {
    /**
     * One thread: calls run one at a time in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "valvovel-cloud") }

    fun <T> run(activity: Activity, work: () -> T, done: (Result<T>) -> Unit) {
        executor.execute {
            // Exceptions become a failure Result and reach done instead of ending the thread.
            val result = runCatching(work)
            // If the activity is destroyed, done never runs, so callers get no result at all.
            activity.runOnUiThread {
                // Results for a destroyed activity are dropped.
                if (!activity.isDestroyed) done(result)
            }
        }
    }
}

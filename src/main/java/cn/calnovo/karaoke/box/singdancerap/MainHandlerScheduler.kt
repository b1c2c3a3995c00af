/*
 * Implements DelayedTask by posting a tracked task to a Handler on the main looper, so every task
 * runs on the main thread.
 */
package cn.calnovo.karaoke.box.singdancerap

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

internal class MainHandlerScheduler : DelayedTask {

    private val handler = Handler(Looper.getMainLooper())
    private var pendingTask: Runnable? = null

    override fun schedule(delayMillis: Long, task: () -> Unit) {
        val runnable = TaskRunnable(task)
        // Only the latest runnable is tracked, so cancel removes just that one; a task scheduled
        // earlier still runs.
        pendingTask = runnable
        handler.postDelayed(runnable, delayMillis)
    }

    override fun cancel() {
        pendingTask?.let { handler.removeCallbacks(it) }
        pendingTask = null
    }

    override fun getRemainingMillis(): Long {
        return SystemClock.elapsedRealtime()
    }

    private class TaskRunnable(
        private val task: () -> Unit
    ) : Runnable {
        override fun run() {
            task()
        }
    }
}

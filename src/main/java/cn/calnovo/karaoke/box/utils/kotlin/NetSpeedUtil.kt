package cn.calnovo.karaoke.box.utils.kotlin

import android.app.Activity
import android.net.TrafficStats
import android.os.SystemClock

/**
 * The download speed shown under the buffering spinner: bytes this app received since the last
 * reading, over the time since then, as "N Kb/s" (or "N.N Mb/s" from 1024 Kb/s on).
 */
class NetSpeedUtil private constructor() {
    private var lastBytes = 0L
    private var lastTime = 0L
    private var running = false

    @Synchronized
    fun start(activity: Activity?) {
        running = true
        reset()
    }

    @Synchronized
    fun stop() {
        running = false
    }

    /**
     * Starts counting afresh, so the next reading covers only what follows (a new song).
     */
    @Synchronized
    fun reset() {
        lastBytes = rxBytes()
        lastTime = SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun getNetSpeed(activity: Activity?): String {
        if (!running) return "0 Kb/s"
        val bytes = rxBytes()
        val now = SystemClock.elapsedRealtime()
        val elapsed = now - lastTime
        val kbPerSecond = if (elapsed <= 0 || bytes < lastBytes) 0L else (bytes - lastBytes) * 1000 / elapsed / 1024
        lastBytes = bytes
        lastTime = now
        return if (kbPerSecond >= 1024) String.format("%.1f Mb/s", kbPerSecond / 1024f) else "$kbPerSecond Kb/s"
    }

    private fun rxBytes(): Long {
        val bytes = TrafficStats.getUidRxBytes(android.os.Process.myUid())
        return if (bytes == TrafficStats.UNSUPPORTED.toLong()) 0L else bytes
    }

    companion object {
        private val shared by lazy { NetSpeedUtil() }

        fun getInstance(): NetSpeedUtil = shared
    }
}

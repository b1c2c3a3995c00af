package cn.calnovo.karaoke.box.track

import com.orhanobut.logger.Logger

/**
 * The download-speed tracking session: started when the network comes back, stopped on exit.
 * Speed records (TableSpeedRecord, sent to log/collect/downloadSpeed) have no producer in this
 * app yet, so a session collects nothing to send.
 */
class SpeedTrackUtil private constructor() {
    @Volatile
    private var running = false

    fun start() {
        if (!running) {
            running = true
            Logger.i("speed tracking started")
        }
    }

    fun stop() {
        running = false
    }

    companion object {
        private val instance = SpeedTrackUtil()

        fun getInstance(): SpeedTrackUtil = instance
    }
}

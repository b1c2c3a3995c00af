/*
 * Holds the latest mini-program heart rate and a sample history behind one lock, with each public
 * method synchronized. recordSample feeds both of them, and snapshot checks the latest value
 * against the timeout. clear and reset forget only the latest value, not the history.
 */
package cn.calnovo.karaoke.box.singdancerap

/**
 * 应用层小程序心率缓存。
 * 每次收到小程序心率时刷新最后一次采样时间，并把有效心率写入环形缓冲区；
 * 超时时间内有新数据视为小程序心率可用，超时后快照返回 null。
 */
class MiniProgramHeartRateStore(
    private val timeoutMillis: Long = 10_000L
) {

    private val sampleBuffer = HeartRateSampleBuffer()
    private var lastSampleTime: Long = 0L
    private var lastHeartRate: Int = 0

    @Synchronized
    fun recordSample(
        heartRate: Int,
        userUuid: String?,
        timestampMillis: Long = System.currentTimeMillis()
    ): Boolean {
        // Zero is accepted as a beat with no reading. Other values outside 40..220 are rejected
        // and change nothing; for example, 250 returns false.
        if (heartRate != 0 && heartRate !in 40..220) {
            return false
        }

        // A zero still refreshes the sample time, keeping the feed live, but it is not added to
        // the buffer.
        lastSampleTime = timestampMillis
        lastHeartRate = heartRate
        if (heartRate != 0) {
            sampleBuffer.add(
                HeartRateSample2(
                    heartRate = heartRate,
                    timestampMillis = timestampMillis,
                    source = HeartRateDataSource.MINI_PROGRAM,
                    userUuid = userUuid?.takeIf { it.isNotBlank() }
                )
            )
        }
        return true
    }

    @Synchronized
    fun clear() {
        resetState()
    }

    @Synchronized
    fun snapshot(now: Long = System.currentTimeMillis()): HeartRateLiveSnapshot? {
        val receivedAt = lastSampleTime
        // The snapshot is stale once it is more than timeoutMillis old. With the 10000 default, a
        // sample at 1000 is live at now 11000 and gone at 11001.
        if (receivedAt <= 0L || now - receivedAt > timeoutMillis) {
            return null
        }
        // A zero reading yields RECEIVING with NO_SAMPLE, which getDisplayState turns into
        // UNCONNECTED.
        val heartRate = lastHeartRate.takeIf { it in 40..220 } ?: 0
        val hasHeartRate = heartRate > 0
        return HeartRateLiveSnapshot(
            source = HeartRateDataSource.MINI_PROGRAM,
            transportState = HeartRateTransportState.RECEIVING,
            dataState = if (hasHeartRate) HeartRateDataState.FRESH else HeartRateDataState.NO_SAMPLE,
            heartRate = if (hasHeartRate) heartRate else 0,
            lastValidSampleTime = if (hasHeartRate) receivedAt else 0L
        )
    }

    @Synchronized
    fun getSamplesBetween(startMillis: Long, endMillis: Long): List<HeartRateSample2> {
        return sampleBuffer.getSamplesBetween(startMillis, endMillis)
    }

    @Synchronized
    fun reset() {
        resetState()
    }

    /**
     * The sample buffer is left untouched, so getSamplesBetween still returns earlier samples
     * after clear or reset.
     */
    private fun resetState() {
        lastSampleTime = 0L
        lastHeartRate = 0
    }
}

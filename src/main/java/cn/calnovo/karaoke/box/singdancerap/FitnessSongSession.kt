/*
 * Holds one song's exercise session and turns its heart-rate samples into a FitnessRecord once.
 * create fixes a random record ID, the trace, serial number, start time and a non-negative
 * duration. finish filters and sorts the samples and narrows them to a single source. It then
 * builds the record using its own duration argument.
 */
package cn.calnovo.karaoke.box.singdancerap

import java.util.Locale
import java.util.UUID

/**
 * 单首歌曲的运动采样会话。
 */
internal class FitnessSongSession private constructor(
    val recordId: String,
    private val traceId: String,
    private val serialNo: String,
    private val startTime: Long,
    /**
     * 当前歌曲的运动时长。
     */
    val duration: Int,
) {

    /** finish() 只能产出一次。 */
    private var finished = false

    companion object {
        /** 创建会话，记录 ID 为去掉连字符的小写 UUID。 */
        @JvmStatic
        fun create(
            traceId: String,
            serialNo: String,
            startTime: Long,
            duration: Int,
        ): FitnessSongSession {
            // Gives 32 lowercase hex characters.
            val recordId = UUID.randomUUID().toString().replace("-", "").lowercase(Locale.US)
            return FitnessSongSession(
                recordId,
                traceId,
                serialNo,
                startTime,
                duration.coerceAtLeast(0),
            )
        }
    }

    /** 结束会话并生成运动记录；重复调用返回 null。 */
    @Synchronized
    fun finish(
        samples: List<HeartRateSample2>,
        duration: Int,
        source: HeartRateDataSource?,
    ): FitnessRecord? {
        // Checked and set under the instance lock, so concurrent callers still get only one
        // record.
        if (finished) return null
        finished = true
        // The range 40..220 is inclusive; the stable sort keeps equal timestamps in input order.
        val normalized = samples
            .filter { it.heartRate in 40..220 }// 过滤无效心率
            .sortedWith(SampleTimeComparator())// 按时间戳升序排序
        /** 优先使用指定来源，若该来源没有样本则取第一条样本的来源。 */
        val stableSource = source
            ?.takeIf { target -> normalized.any { it.source == target } }
            ?: normalized.firstOrNull()?.source
        /** 只保留所选来源的样本。 */
        val stableSamples = if (stableSource == null) {
            // Happens only when no sample passed the filter, giving source code 0 and no samples.
            emptyList()
        } else {
            normalized.filter { it.source == stableSource }
        }
        // BLE is 1, UDP and MINI_PROGRAM share 2, and no source is 0.
        val sourceCode = when (stableSource) {
            HeartRateDataSource.BLE -> 1
            HeartRateDataSource.UDP,
            HeartRateDataSource.MINI_PROGRAM -> 2

            null -> 0
        }
        return FitnessRecord(
            recordId = recordId,
            traceId = traceId,
            // 小程序来源时取最后一个非空的用户 UUID
            deviceId = if (stableSource == HeartRateDataSource.MINI_PROGRAM) {
                // Samples are time-sorted, so this is the latest sample with a non-blank userUuid,
                // or null.
                stableSamples.asReversed().firstOrNull { !it.userUuid.isNullOrBlank() }?.userUuid
            } else {
                null
            },
            serialNo = serialNo,
            startTime = startTime,
            duration = duration.coerceAtLeast(0),
            source = sourceCode,
            samples = stableSamples.map {
                // Keeps only the timestamp and heart rate.
                HeartRateSample(it.timestampMillis, it.heartRate)
            },
        )
    }

    /** 按时间戳比较，用于升序排序。 */
    private class SampleTimeComparator : Comparator<HeartRateSample2> {
        override fun compare(left: HeartRateSample2, right: HeartRateSample2): Int {
            return compareValues(left.timestampMillis, right.timestampMillis)
        }
    }
}

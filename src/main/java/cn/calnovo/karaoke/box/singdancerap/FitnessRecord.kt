/*
 * One song's exercise record, built by FitnessSongSession.finish; samples are copied into a
 * read-only list, so later changes to the passed list do not reach it.
 */
package cn.calnovo.karaoke.box.singdancerap

import java.util.Collections

/**
 * 单首歌曲的运动记录。
 */
internal class FitnessRecord(
    val recordId: String,
    val traceId: String,
    val deviceId: String?,
    val serialNo: String,
    val startTime: Long,
    val duration: Int,
    val source: Int,
    samples: List<HeartRateSample>,
    
) {
    val samples: List<HeartRateSample> = Collections.unmodifiableList(ArrayList(samples))
}

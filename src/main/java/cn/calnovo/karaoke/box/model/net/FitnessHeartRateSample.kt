/*
 * One heart-rate reading in beats per minute, with its timestamp.
 */
package cn.calnovo.karaoke.box.model.net

data class FitnessHeartRateSample(
    val timestamp: Long,
    val bpm: Int
)

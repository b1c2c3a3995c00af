/*
 * Mutable holder for a fitness submission's outcome; each field defaults to zero or an empty
 * string when left unset.
 */
package cn.calnovo.karaoke.box.model.net

/**
 * 健身数据提交结果
 */
class FitnessSubmitResult {
    var traceId: String = ""
    var calories: Number = 0
    var mediaDuration: Int = 0
    var sampleCount: Int = 0
    var heartRateSimulated: Int = 0
    var avgBpm: Int = 0
    var maxBpm: Int = 0
    var runMinutesEquivalent: Double = 0.0
    var energyTagName: String = ""
    var difficultyLevel: Int = 0
    var algorithmVersion: String = ""
    var recordQrcode: String = ""
}

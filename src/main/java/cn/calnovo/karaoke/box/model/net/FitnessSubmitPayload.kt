package cn.calnovo.karaoke.box.model.net

/**
 * 健身数据提交请求体
 */
data class FitnessSubmitPayload(
    val traceId: String,
    val userUuid: String? = null,
    val singStartTime: String,
    val mediaDuration: Int,
    val heartRateSource: Int,
    val samples: List<FitnessHeartRateSample> = emptyList(),
)

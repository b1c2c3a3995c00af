/*
 * Pairs a beats-per-minute value with a nullable user id.
 */
package cn.calnovo.karaoke.box.miniprogram

data class MiniProgramHeartRatePushPayload(
    val bpm: Int,
    val userUuid: String?
)

package cn.calnovo.karaoke.box.model.net

/**
 * 歌曲评分提交请求体
 */
data class ScoreSubmitPayload(
    val score: Number,
    val maxCombo: Number,
    val scoreDuration: Number
)

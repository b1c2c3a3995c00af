/*
 * Mutable response holder for score, combo and duration, each defaulting to zero.
 */
package cn.calnovo.karaoke.box.model.net

/**
 * 歌曲评分提交响应内容
 */
class ScoreSubmitResult {
    var score: Number = 0
    var maxCombo: Number = 0
    var scoreDuration: Number = 0
}

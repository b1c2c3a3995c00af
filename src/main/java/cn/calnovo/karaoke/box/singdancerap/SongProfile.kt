package cn.calnovo.karaoke.box.singdancerap

/**
 * 歌曲画像：只包含“运动强度相关”特征。
 */
data class SongProfile(
    val energy: SongEnergy = SongEnergy.NORMAL,
    val difficulty: Int = 3
)

/*
 * Describes a song. Any unset field defaults, with energy NORMAL and difficulty 3.
 */
package com.albera.singdancerap.heartrate

data class SongInfo(
    val songId: String = "",
    val songName: String = "",
    val durationSeconds: Int = 0,
    val energy: CalorieCalculator.SongEnergy = CalorieCalculator.SongEnergy.NORMAL,
    val difficulty: Int = 3
)

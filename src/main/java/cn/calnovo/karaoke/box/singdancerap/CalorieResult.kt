/*
 * Output of CalorieCalculator, where calories are capped at 150.
 */
package cn.calnovo.karaoke.box.singdancerap

data class CalorieResult(
    val calories: Int,
    val runningMinutes: Int,
    val intensity: Double,
    val usedHeartRate: Boolean,
    val message: String
)

/*
 * Estimates calories for one sung song from its energy, difficulty, duration and optional average
 * heart rate, and returns them with a running-minute equivalent and a message.
 */
package cn.calnovo.karaoke.box.singdancerap

import kotlin.math.roundToInt

class CalorieCalculator {

    /**
     * @param durationMinutes 实际唱歌时长（分钟）
     * @param avgHeartRate 平均心率；无设备传 null
     */
    fun calculate(
        songProfile: SongProfile,
        durationMinutes: Double,
        avgHeartRate: Int?
    ): CalorieResult {
        // Under half a minute nothing is estimated and heart rate is ignored.
        if (durationMinutes < 0.5) {
            return CalorieResult(
                calories = 0,
                runningMinutes = 0,
                intensity = 1.0,
                usedHeartRate = false,
                message = "歌曲太短啦，下次再战"
            )
        }

        val baseMet = when (songProfile.energy) {
            SongEnergy.CALM -> 0.7
            SongEnergy.NORMAL -> 1.0
            SongEnergy.HIGH -> 1.5
        }
        // Out-of-range difficulty is clamped first, so 0 uses 1.0 and 9 uses 1.5.
        val diffMult = when (songProfile.difficulty.coerceIn(1, 5)) {
            1 -> 1.0
            2 -> 1.1
            3 -> 1.2
            4 -> 1.35
            else -> 1.5
        }

        val intensity = when {
            // 150 bpm gives 1.25; 60 bpm gives 0.5, raised to 0.6; null or 0 means 1.0.
            avgHeartRate != null && avgHeartRate > 0 -> (avgHeartRate / 120.0).coerceIn(0.6, 1.6)
            else -> 1.0
        }

        // Example: HIGH energy, difficulty 4, 150 bpm and 4 minutes give 1.5 × 3.5 × 1.35 × 1.25 ×
        // 4 ≈ 35.44, so 35 calories, and 35 / 10 = 3.5 rounds to 4 running minutes.
        val rawCalories = baseMet * 3.5 * diffMult * intensity * durationMinutes
        val calories = rawCalories.roundToInt().coerceIn(0, 150)
        val runningMinutes = (calories / 10.0).roundToInt()

        return CalorieResult(
            calories = calories,
            runningMinutes = runningMinutes,
            intensity = intensity,
            usedHeartRate = avgHeartRate != null && avgHeartRate > 0,
            message = if (avgHeartRate != null && avgHeartRate > 0) "按实际心率估算" else "按无设备模式估算"
        )
    }

    companion object
}

/*
 * Estimates calories burned, either from a heart-rate formula scaled by weight, age and gender, or
 * per song from energy level, difficulty and heart-rate intensity. calculateCalories passes
 * straight through to calculateRequirementCalories and keeps only the calorie count. A missing or
 * non-positive heart rate falls back to the 120 bpm reference, and usedHeartRate and the message
 * record that fallback. Both paths convert calories into equivalent running minutes at 10 kcal per
 * minute. No state is kept between calls, and the shared constants sit in the companion object.
 */
package com.albera.singdancerap.heartrate

import kotlin.math.roundToInt

/**
 * 卡路里计算器
 *
 * 公式说明：基于心率加权法
 * 1. 热量与心率、运动时间成正比
 * 2. 需考虑体重因素：体重越大，同等强度下消耗越高
 *
 * 功能：
 * - 支持年龄、性别、体重个性化计算
 * - 额外提供趣味等效（米饭、跑步）用于 UI 展示
 */
class CalorieCalculator {

    /**
     * 歌曲运动能量等级：决定基础运动强度。
     */
    enum class SongEnergy {
        CALM,
        NORMAL,
        HIGH
    }

    /**
     * 歌曲画像：能量等级与难度（1-5）共同决定单首歌曲的热量系数。
     */
    data class SongProfile(
        val energy: SongEnergy = SongEnergy.NORMAL,
        val difficulty: Int = 3
    )

    /**
     * 单首歌曲的热量估算结果：包含热量、等效跑步分钟、强度系数和说明文案。
     */
    data class CalorieResult(
        val calories: Int,
        val runningMinutes: Int,
        val intensity: Double,
        val usedHeartRate: Boolean,
        val message: String
    )

    enum class Gender {
        MALE,      // 男性
        FEMALE     // 女性
    }

    /**
     * Used when the caller omits a profile. A weight below 1 is raised to 1, and age only selects
     * a coefficient bracket.
     */
    data class UserProfile(
        val age: Int = 30,
        val gender: Gender = Gender.MALE,
        val weight: Int = 70  // 体重(kg)
    )

    /**
     * 运动要求结算结果：基于平均心率计算，用于 UI 展示
     * 公式：热量[kcal] = 心率[次/分] * 运动时间[分钟] * 体重[kg] * 年龄系数 * 性别系数 / 200
     */
    data class RequirementCalorieResult(
        val calories: Int,
        val runningMinutes: Int,
        val averageHeartRate: Int,
        val durationMinutes: Double,
        val weight: Int,
        val ageCoefficient: Double,
        val genderCoefficient: Double,
        val usedHeartRate: Boolean,
        val message: String
    )

    /**
     * A heart rate of zero or below becomes null, so the requirement formula uses the 120 bpm
     * reference instead.
     */
    fun calculateCalories(
        heartRate: Int,
        durationMinutes: Double,
        userProfile: UserProfile = UserProfile()
    ): Int {
        return calculateRequirementCalories(
            averageHeartRate = heartRate.takeIf { it > 0 },
            durationMinutes = durationMinutes,
            userProfile = userProfile
        ).calories
    }

    /**
     * 按心率法估算热量消耗：
     * 1. 使用平均心率、运动时长、体重、年龄系数与性别系数计算热量。
     * 2. 若未提供有效心率数据，则使用 120 bpm 的基准心率，保证仍能输出基准热量。
     * 3. 输出热量、等效跑步分钟与提示信息。
     */
    fun calculateRequirementCalories(
        averageHeartRate: Int?,
        durationMinutes: Double,
        userProfile: UserProfile = UserProfile()
    ): RequirementCalorieResult {
        // 取平均心率（若外部未提供有效值，则回落到 120 bpm 基准心率）
        val validHeartRate = averageHeartRate?.takeIf { it > 0 }
        // This is set before the fallback, so it reflects the caller's input and not the resolved
        // rate.
        val usedHeartRate = validHeartRate != null
        val resolvedHeartRate = validHeartRate ?: REFERENCE_HEART_RATE.toInt()
        // 运动时长不可能为负数，最小按 0 处理防止公式出现负热量
        val safeDuration = durationMinutes.coerceAtLeast(0.0)
        // 体重最小按 1 kg 处理
        val safeWeight = userProfile.weight.coerceAtLeast(1)

        // 年龄系数：随年龄增长逐级下降
        val ageCoefficient = getAgeCoefficient(userProfile.age)
        // 性别系数：男性 1.0，女性 0.9
        val genderCoefficient = getGenderCoefficient(userProfile.gender)
        // 热量公式：心率 × 时长 × 体重 × 年龄系数 × 性别系数 / 200，四舍五入且不小于 0
        val calories = (resolvedHeartRate * safeDuration * safeWeight * ageCoefficient * genderCoefficient / 200.0)
            .roundToInt()
            .coerceAtLeast(0)

        // 以 跑步 10kcal/min 折算跑步时间分钟；文案会提示用户这是等效跑步分钟而非真实时长
        val runningMinutes = (calories / RUNNING_KCAL_PER_MIN).roundToInt()
        // usedHeartRate 标记是否有实际心率，UI 可通过 message 提示是否为“估算”
        val message = if (usedHeartRate) "按实际心率计算" else "按默认心率预估"

        // Example: 120 bpm, 30 min, 70 kg, age 30 (0.95), male (1.0) gives 120*30*70*0.95/200 =
        // 1197 kcal, and 1197/10 rounds to 120 running minutes.
        return RequirementCalorieResult(
            calories = calories,
            runningMinutes = runningMinutes,
            averageHeartRate = resolvedHeartRate,
            durationMinutes = safeDuration,
            weight = safeWeight,
            ageCoefficient = ageCoefficient,
            genderCoefficient = genderCoefficient,
            usedHeartRate = usedHeartRate,
            message = message
        )
    }

    /**
     * 计算单首歌曲的运动消耗。
     * - 时长不足 0.5 分钟时不计热量；
     * - 心率存在时使用心率强度；
     * - 心率缺失时按强度 1.0 估算。
     */
    fun calculateSongCalories(
        songProfile: SongProfile = SongProfile(),
        durationMinutes: Double,
        heartRate: Int? = null
    ): CalorieResult {
        // Returns early with zero calories and usedHeartRate false, even when a heart rate was
        // supplied.
        if (durationMinutes < 0.5) {
            return CalorieResult(
                calories = 0,
                runningMinutes = 0,
                intensity = 1.0,
                usedHeartRate = false,
                message = "歌曲太短啦，下次再战"
            )
        }

        // Multiplier on the per-minute base rate.
        val baseEnergy = when (songProfile.energy) {
            SongEnergy.CALM -> 0.7
            SongEnergy.NORMAL -> 1.0
            SongEnergy.HIGH -> 1.5
        }
        // Out-of-range difficulty is clamped first, so 0 counts as 1 (1.0) and 9 counts as 5
        // (1.5).
        val difficultyFactor = when (songProfile.difficulty.coerceIn(1, 5)) {
            1 -> 1.0
            2 -> 1.1
            3 -> 1.2
            4 -> 1.35
            else -> 1.5
        }
        // The !! on the next line relies on this check, because intensity only reads heartRate
        // when it is non-null and positive.
        val usedHeartRate = heartRate != null && heartRate > 0
        // Intensity is the heart rate over 120, bounded to 0.6–1.6. For example, 150 bpm gives
        // 1.25, 60 bpm is raised from 0.5 to 0.6, and 210 bpm is cut from 1.75 to 1.6.
        val intensity = if (usedHeartRate) {
            (heartRate!!.toDouble() / REFERENCE_HEART_RATE).coerceIn(MIN_INTENSITY, MAX_INTENSITY)
        } else {
            1.0
        }
        val calories = (
            baseEnergy *
                BASE_KCAL_PER_MIN *
                difficultyFactor *
                intensity *
                durationMinutes
            ).roundToInt()
            .coerceIn(0, MAX_SONG_KCAL)
        // Example: HIGH energy, difficulty 4, 150 bpm, 3 min gives 1.5*3.5*1.35*1.25*3 ≈ 26.6,
        // which rounds to 27 kcal and about 3 running minutes. Any song is capped at 150 kcal.
        val runningMinutes = (calories / RUNNING_KCAL_PER_MIN).roundToInt()

        return CalorieResult(
            calories = calories,
            runningMinutes = runningMinutes,
            intensity = intensity,
            usedHeartRate = usedHeartRate,
            message = if (usedHeartRate) "按实际心率估算" else "按无设备模式估算"
        )
    }

    // 根据热量给出趣味等效（相当于跑步 x 分钟），仅做展示
    fun getCalorieEquivalent(calories: Int): String {
        // Calorie counts below 5 round to 0 minutes and get the walking text, as do negative
        // counts.
        val minutes = (calories / RUNNING_KCAL_PER_MIN).roundToInt()
        return if (minutes <= 0) "相当于轻快走 1 分钟" else "相当于跑步 ${minutes} 分钟"
    }

    // 根据热量给出等价饮食：约 116 kcal = 1 碗米饭，不足一碗时按百分比给出
    fun getFoodEquivalent(calories: Int): String {
        // For example, 58 kcal gives 0.5, shown as "50%", while 290 kcal gives 2.5, shown with one
        // decimal.
        val riceBowl = calories / 116.0
        return if (riceBowl < 1.0) 
            "相当于 ${(riceBowl * 100).roundToInt()}% 碗米饭" 
        else 
            "相当于 %.1f 碗米饭".format(riceBowl)
    }

    /**
     * 年龄系数：系数在 1.0-0.8 之间缓慢下降，体现代谢随年龄变化的方向
     */
    private fun getAgeCoefficient(age: Int): Double {
        // The brackets are checked from the lowest upper bound up, so the first match wins. For
        // example, age 40 gives 0.90, and any age of 25 or below, including zero or negative,
        // gives 1.0.
        return when {
            age <= 25 -> 1.0
            age <= 35 -> 0.95
            age <= 45 -> 0.90
            age <= 55 -> 0.85
            else -> 0.80
        }
    }

    /**
     * Only the heart-rate requirement formula uses this; the song path ignores the user profile.
     */
    private fun getGenderCoefficient(gender: Gender): Double {
        return when (gender) {
            Gender.MALE -> 1.0
            Gender.FEMALE -> 0.9
        }
    }

    companion object {
        // 基准心率 120 bpm，用于缺省估算及强度换算
        private const val REFERENCE_HEART_RATE = 120.0
        /**
         * Base kcal per minute for a song before the energy, difficulty and intensity multipliers.
         */
        private const val BASE_KCAL_PER_MIN = 3.5
        /**
         * Bounds applied to heart-rate intensity in song estimates.
         */
        private const val MIN_INTENSITY = 0.6
        private const val MAX_INTENSITY = 1.6
        /**
         * Upper limit on calories for a single song.
         */
        private const val MAX_SONG_KCAL = 150
        // 按跑步约 10 kcal/min 折算“等效跑步”分钟
        private const val RUNNING_KCAL_PER_MIN = 10.0
    }
}

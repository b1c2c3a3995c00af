package com.albera.singdancerap.heartrate

/**
 * 心率样本点
 * @param heartRate 心率值 (BPM)
 * @param timestampMillis 样本时间戳
 * @param source 数据来源
 */
data class HeartRateSample(
    val heartRate: Int,
    val timestampMillis: Long,
    val source: HeartRateManager.DataSource
)

/*
 * Keeps the newest heart-rate samples in arrival order and drops the oldest once maxSamples is
 * exceeded. Queries return new lists.
 */
package com.albera.singdancerap.heartrate

import java.util.ArrayDeque

class HeartRateSampleBuffer(
    private val maxSamples: Int = DEFAULT_MAX_SAMPLES
) {
    private val samples = ArrayDeque<HeartRateSample>()

    fun add(sample: HeartRateSample) {
        samples.addLast(sample)
        while (samples.size > maxSamples) {
            samples.removeFirst()
        }
    }

    fun all(): List<HeartRateSample> = samples.toList()

    /**
     * Both bounds are inclusive. Results are re-sorted because arrival order need not match
     * timestamp order.
     */
    fun between(startMillis: Long, endMillis: Long): List<HeartRateSample> =
        samples
            .filter { it.timestampMillis in startMillis..endMillis }
            .sortedBy { it.timestampMillis }

    fun clear() {
        samples.clear()
    }

    companion object {
        /**
         * 86,400 entries hold one day of samples at one sample per second.
         */
        private const val DEFAULT_MAX_SAMPLES = 24 * 60 * 60
    }
}

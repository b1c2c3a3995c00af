package cn.calnovo.karaoke.box.singdancerap

import java.util.ArrayDeque

/**
 * A bounded FIFO of samples. ArrayDeque is not thread-safe, so concurrent callers must synchronize
 * access.
 */
class HeartRateSampleBuffer(
    private val capacity: Int = DEFAULT_CAPACITY
) {

    private val samples: ArrayDeque<HeartRateSample> = ArrayDeque()

    fun add(sample: HeartRateSample) {
        samples.addLast(sample)
        // Once over capacity, the oldest entries are dropped first.
        while (samples.size > capacity) {
            samples.removeFirst()
        }
    }

    fun getSamplesBetween(startMillis: Long, endMillis: Long): List<HeartRateSample> {
        // Both range ends are inclusive. The result is sorted because add does not enforce
        // timestamp order.
        return samples
            .filter { sample ->
                sample.timestampMillis in startMillis..endMillis
            }
            .sortedWith(SampleTimeComparator)
    }

    private object SampleTimeComparator : Comparator<HeartRateSample> {
        override fun compare(left: HeartRateSample, right: HeartRateSample): Int {
            return compareValues(left.timestampMillis, right.timestampMillis)
        }
    }

    companion object {
        /**
         * One sample per second for 24 hours is 86,400 entries.
         */
        private const val DEFAULT_CAPACITY: Int = 86_400
    }
}

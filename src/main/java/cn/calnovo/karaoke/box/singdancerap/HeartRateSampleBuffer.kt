/*
 * Keeps a bounded history of heart-rate samples that drops the oldest first, and returns the
 * samples inside a time window in timestamp order.
 */
package cn.calnovo.karaoke.box.singdancerap

import java.util.ArrayDeque

class HeartRateSampleBuffer(
    private val capacity: Int = DEFAULT_CAPACITY
) {

    private val samples: ArrayDeque<HeartRateSample2> = ArrayDeque()

    fun add(sample: HeartRateSample2) {
        samples.addLast(sample)
        // Drops from the head until at most capacity remain; with capacity 2, adding a third
        // sample evicts the first one added.
        while (samples.size > capacity) {
            samples.removeFirst()
        }
    }

    /**
     * Both bounds are inclusive. Results are sorted because insertion order can differ from time
     * order, and a reversed range yields an empty list.
     */
    fun getSamplesBetween(startMillis: Long, endMillis: Long): List<HeartRateSample2> {
        return samples
            .filter { sample ->
                sample.timestampMillis in startMillis..endMillis
            }
            .sortedWith(SampleTimeComparator)
    }

    private object SampleTimeComparator : Comparator<HeartRateSample2> {
        override fun compare(left: HeartRateSample2, right: HeartRateSample2): Int {
            return compareValues(left.timestampMillis, right.timestampMillis)
        }
    }

    companion object {
        private const val DEFAULT_CAPACITY: Int = 86_400
    }
}

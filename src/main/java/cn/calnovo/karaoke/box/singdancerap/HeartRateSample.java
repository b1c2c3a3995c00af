/*
 * Immutable value pairing a bpm with its millisecond timestamp. Equality and hashing both use both
 * fields.
 */
package cn.calnovo.karaoke.box.singdancerap;

public final class HeartRateSample {
    private final int bpm;
    private final long timestampMillis;

    /**
     * The timestamp comes before the bpm, the reverse of the field order.
     */
    public HeartRateSample(long timestampMillis, int bpm) {
        this.timestampMillis = timestampMillis;
        this.bpm = bpm;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    public int getBpm() {
        return bpm;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HeartRateSample)) return false;
        HeartRateSample that = (HeartRateSample) other;
        return this.timestampMillis == that.timestampMillis && this.bpm == that.bpm;
    }

    @Override
    public int hashCode() {
        // The timestamp hash is multiplied by 31 before adding the bpm hash, so equal samples
        // always hash equal.
        int result = Long.hashCode(this.timestampMillis);
        return result * 31 + Integer.hashCode(this.bpm);
    }

    @Override
    public String toString() {
        return "FitnessHeartRateSnapshotSample(timestampMillis=" + this.timestampMillis + ", bpm=" + this.bpm + ")";
    }
}

package cn.calnovo.track;

/**
 * What the collector answered to a batch: the size of the next batches, the seconds to wait
 * before the next one (null keeps the current gap), and whether to drop the events still held.
 */
public class TrackReportResult {
    private final int uploadCount;
    private final Long timeGap;
    private final boolean clean;

    public TrackReportResult(int uploadCount, Long timeGap, boolean clean) {
        this.uploadCount = uploadCount;
        this.timeGap = timeGap;
        this.clean = clean;
    }

    public int getUploadCount() {
        return uploadCount;
    }

    public Long getTimeGap() {
        return timeGap;
    }

    public boolean isClean() {
        return clean;
    }

    @Override
    public String toString() {
        return "TrackReportResult{" +
                "uploadCount=" + uploadCount +
                ", timeGap=" + timeGap +
                ", clean=" + clean +
                '}';
    }
}

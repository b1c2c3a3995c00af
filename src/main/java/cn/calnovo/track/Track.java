package cn.calnovo.track;

import cn.calnovo.track.intercept.TrackIntercept;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Collects tracked events in memory and, once the cycle report is started, hands them in
 * batches to the TrackIntercept, which uploads them. The collector's answer sets the next batch
 * size and interval; a failed batch stays queued for the next cycle. When more than MAX_EVENTS
 * are held, the oldest are dropped.
 */
public class Track {
    static final int MAX_EVENTS = 2000;
    static final int DEFAULT_BATCH_SIZE = 50;
    static final long DEFAULT_TIME_GAP_SECONDS = 60;

    private static volatile Track instance;

    private final Deque<TrackEvent> events = new ArrayDeque<>();
    private final Object reportLock = new Object();
    private volatile TrackIntercept trackIntercept;
    private ScheduledExecutorService reporter;
    private int batchSize = DEFAULT_BATCH_SIZE;
    private long timeGapSeconds = DEFAULT_TIME_GAP_SECONDS;

    public static Track getInstance() {
        if (instance == null) {
            synchronized (Track.class) {
                if (instance == null) {
                    instance = new Track();
                }
            }
        }
        return instance;
    }

    public void setTrackIntercept(TrackIntercept trackIntercept) {
        this.trackIntercept = trackIntercept;
    }

    public void push(TrackType type, long time, String deviceId, String tag, String source, int version,
                     String sessionId, String sourceId, String appVersion, String userId, int userType,
                     String userExpire, String channel, String... params) {
        if (type == null) {
            return;
        }
        TrackEvent event = new TrackEvent(type, time, deviceId, tag, source, version, sessionId, sourceId,
                appVersion, userId, userType, userExpire, channel, params);
        synchronized (events) {
            events.addLast(event);
            while (events.size() > MAX_EVENTS) {
                events.removeFirst();
            }
        }
    }

    /**
     * Starts reporting a batch every time gap, on a background thread. Calling it again while it
     * runs does nothing.
     */
    public synchronized void startCycleReport() {
        if (reporter != null) {
            return;
        }
        reporter = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "track-report");
            thread.setDaemon(true);
            return thread;
        });
        scheduleNext();
    }

    private synchronized void scheduleNext() {
        if (reporter != null && !reporter.isShutdown()) {
            reporter.schedule(() -> {
                synchronized (reportLock) {
                    reportBatch();
                }
                scheduleNext();
            }, timeGapSeconds, TimeUnit.SECONDS);
        }
    }

    /**
     * Hands the oldest batch to the intercept and applies its answer.
     */
    private void reportBatch() {
        TrackIntercept intercept = trackIntercept;
        List<TrackEvent> batch = new ArrayList<>();
        synchronized (events) {
            for (TrackEvent event : events) {
                if (batch.size() >= batchSize) {
                    break;
                }
                batch.add(event);
            }
        }
        if (intercept == null || batch.isEmpty()) {
            return;
        }
        TrackReportResult result;
        try {
            result = intercept.trackEventListCallback(batch);
        } catch (RuntimeException e) {
            result = null;
        }
        if (result == null) {
            return;
        }
        synchronized (events) {
            if (result.isClean()) {
                events.clear();
            } else {
                for (int i = 0; i < batch.size() && !events.isEmpty(); i++) {
                    if (events.peekFirst() == batch.get(i)) {
                        events.removeFirst();
                    }
                }
            }
        }
        synchronized (this) {
            if (result.getUploadCount() > 0) {
                batchSize = result.getUploadCount();
            }
            if (result.getTimeGap() != null && result.getTimeGap() > 0) {
                timeGapSeconds = result.getTimeGap();
            }
        }
    }

    /** Reports one batch now, on a thread of its own. */
    public void flush() {
        Thread thread = new Thread(() -> {
            synchronized (reportLock) {
                reportBatch();
            }
        }, "track-flush");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops the cycle report. Events still held stay queued until it is started again.
     */
    public synchronized void destroy() {
        if (reporter != null) {
            reporter.shutdownNow();
            reporter = null;
        }
    }
}

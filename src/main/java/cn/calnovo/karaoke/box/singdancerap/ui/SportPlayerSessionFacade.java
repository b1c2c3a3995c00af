/*
 * A process-wide singleton that bridges the sport player and the heart-rate manager. startSession
 * opens a pending session and reports the song start to the manager. finishSession closes that
 * session once and turns heart-rate data into an immutable SessionSummary. getSnapshot converts
 * the manager's live reading into a UI snapshot for the overlay. The public entry points
 * synchronize on the single instance and share pendingSession, lastSummary and lastSnapshot. A
 * summary is built from the manager's finished song segment when one exists, otherwise from raw
 * samples and the latest live reading.
 */
package cn.calnovo.karaoke.box.singdancerap.ui;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.singdancerap.CalorieCalculator;
import cn.calnovo.karaoke.box.singdancerap.CalorieResult;
import cn.calnovo.karaoke.box.singdancerap.FitnessRecord;
import cn.calnovo.karaoke.box.singdancerap.FitnessSongSession;
import cn.calnovo.karaoke.box.singdancerap.HeartRateDataSource;
import cn.calnovo.karaoke.box.singdancerap.HeartRateLiveSnapshot;
import cn.calnovo.karaoke.box.singdancerap.HeartRateManager;
import cn.calnovo.karaoke.box.singdancerap.HeartRateSample2;
import cn.calnovo.karaoke.box.singdancerap.HeartRateSongResult;
import cn.calnovo.karaoke.box.singdancerap.SongEnergy;
import cn.calnovo.karaoke.box.singdancerap.SongProfile;
import cn.calnovo.karaoke.box.track.TrackManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SportPlayerSessionFacade {

    private static final SportPlayerSessionFacade instance = new SportPlayerSessionFacade();

    /**
     * Null between a finish and the next start, and also while no manager instance has let a
     * session open.
     */
    private PendingSession pendingSession;
    private SessionSummary lastSummary;
    /**
     * Starts as unconnected and keeps the last successful read for times when no manager exists.
     */
    private HeartRateSnapshot lastSnapshot = HeartRateSnapshot.unconnected();

    private SportPlayerSessionFacade() {
    }

    public static SportPlayerSessionFacade getInstance() {
        return instance;
    }

    /**
     * readSnapshot returns null only when there is no manager, and in that case the cached
     * snapshot is returned unchanged.
     */
    public synchronized HeartRateSnapshot getSnapshot() {
        HeartRateSnapshot snapshot = readSnapshot();
        if (snapshot != null) {
            lastSnapshot = snapshot;
        }
        return lastSnapshot;
    }

    /**
     * Returns null when no session is open or this one is already finished.
     */
    public synchronized SessionSummary finishSession(String musicId, long playMs, long runningSeconds) {
        PendingSession currentSession = pendingSession;
        if (currentSession == null || currentSession.finished) {
            return null;
        }
        // The session is marked finished before building, so if building throws, later calls still
        // return null for it instead of rebuilding.
        currentSession.finished = true;
        // Uses elapsedRealtime so changes to the wall clock don't affect the measured time. A
        // negative difference is clamped to 0.
        long wallElapsedMs = Math.max(0L, SystemClock.elapsedRealtime() - pendingSession.startElapsedMs);
        // Takes the larger of the caller's value and the measured time; for example, 45000 and
        // 47200 give 47200.
        long effectiveElapsedMs = Math.max(Math.max(0L, runningSeconds), wallElapsedMs);
        // buildSession can return null when the fitness record can't be finished. The pending
        // session is still cleared in that case.
        lastSummary = buildSession(pendingSession, musicId, playMs, effectiveElapsedMs);
        pendingSession = null;
        return lastSummary;
    }

    public synchronized void startSession(MusicListInfoBean.MusicInfo musicInfo, long durationMs, String sessionId) {
        String musicId = nonNull(musicInfo == null ? null : musicInfo.getSerialNo());
        // PendingSession's first field stores the sessionId argument, so a repeated start with the
        // same sessionId while one is pending is ignored. A different id replaces the pending
        // session without finishing it.
        if (pendingSession != null && TextUtils.equals(pendingSession.musicId, sessionId)) {
            return;
        }
        HeartRateManager manager = HeartRateManager.peekInstance();
        if (manager == null) {
            return;
        }
        // The argument order matters. The sessionId lands in PendingSession.musicId, the serial
        // number in serialNo, and the tracking session id goes to FitnessSongSession.
        pendingSession = new PendingSession(
                sessionId,
                musicId,
                nonNull(musicInfo == null ? null : musicInfo.getName()),
                durationMs,
                TrackManager.getInstance().getSessionId()
        );
        // Clears the previous summary so a stale one isn't mistaken for the new session's result.
        lastSummary = null;
        manager.startSong(
                pendingSession.fitnessSong.getRecordId(),
                "",
                pendingSession.serialNo,
                pendingSession.songName,
                pendingSession.fitnessSong.getDuration(),
                pendingSession.startWallMs,
                pendingSession.startWallMs
        );
    }

    /**
     * runningSeconds here receives finishSession's effective elapsed value, in milliseconds.
     */
    private SessionSummary buildSession(PendingSession currentSession, String musicId, long durationMs, long runningSeconds) {
        // Calling getSnapshot here re-enters the instance lock already held by finishSession, and
        // it also refreshes lastSnapshot.
        HeartRateSnapshot snapshot = getSnapshot();
        long playMs = Math.max(0L, durationMs);
        // Under 30 seconds counts as too short; for example, 29999 ms marks the summary as a short
        // warm-up.
        boolean playInvalid = playMs < 30_000L;
        boolean runningInvalid = runningSeconds < 30_000L;
        // The end time is the session's wall-clock start plus the effective elapsed time, e.g.
        // start + 47200 ms.
        long endedAtMillis = currentSession.startWallMs + runningSeconds;
        int songDurationSeconds = (int) Math.max(0L, durationMs / 1000L);
        HeartRateManager manager = HeartRateManager.peekInstance();
        HeartRateDataSource dataSource = manager == null ? null : manager.getActiveDataSource();
        // findSegment calls finishSong, so the manager's song is closed here whichever branch
        // follows.
        HeartRateSongResult segmentResult = findSegment(manager, endedAtMillis);

        int avgBpm;
        int maxBpm;
        int minBpm;
        List<HeartRateSample2> samples;
        if (segmentResult != null) {
            // The segment's own samples feed the fitness record, and a null record aborts the
            // whole summary.
            FitnessRecord finishedRecord = currentSession.fitnessSong.finish(segmentResult.getHeartRateSamples(), songDurationSeconds, dataSource);
            if (finishedRecord == null) {
                return null;
            }
            return buildSegmentSession(currentSession, musicId, playMs, playInvalid, runningInvalid, segmentResult, finishedRecord);
        }
        // No finished segment: fall back to the raw samples and the last live reading
        avgBpm = snapshot.isValid() ? snapshot.bpm : 0;
        maxBpm = snapshot.isValid() ? snapshot.bpm : 0;
        minBpm = snapshot.isValid() ? snapshot.bpm : 0;
        samples = collectSamples(manager, currentSession.startWallMs, endedAtMillis);
        // Samples override the seed. For example, 90, 100 and 111 give sum 301, average 100.33
        // rounded to 100, max 111 and min 90.
        if (!samples.isEmpty()) {
            int sum = 0;
            maxBpm = 0;
            minBpm = Integer.MAX_VALUE;
            for (HeartRateSample2 sample : samples) {
                int bpm = sample.getHeartRate();
                sum += bpm;
                maxBpm = Math.max(maxBpm, bpm);
                minBpm = Math.min(minBpm, bpm);
            }
            avgBpm = Math.round((float) sum / samples.size());
        }
        // Null tells the calculator there is no heart-rate input, which happens only when there
        // are no samples and no valid live reading.
        Integer averageForCalorie = samples.isEmpty() && !snapshot.isValid() ? null : avgBpm;
        CalorieCalculator calculator = new CalorieCalculator();
        SongProfile songProfile = new SongProfile(SongEnergy.NORMAL, 3);
        // Dividing by 60000.0 turns milliseconds into minutes, e.g. 90000 becomes 1.5.
        CalorieResult calorieResult = calculator.calculate(songProfile, runningSeconds / 60000.0, averageForCalorie);
        int energy = runningInvalid ? 0 : calorieResult.getCalories();
        // Calories is 0 when energy is not positive. Otherwise it is the calculator's running
        // minutes, raised to at least 1.
        int calories = energy <= 0 ? 0 : Math.max(1, calorieResult.getRunningMinutes());
        if (calories <= 0 && energy > 0) {
            calories = Math.max(1, Math.round(energy / 10f));
        }
        // The fallback samples feed the fitness record, and a null record again aborts the
        // summary.
        FitnessRecord finishedRecord = currentSession.fitnessSong.finish(samples, songDurationSeconds, dataSource);
        if (finishedRecord == null) {
            return null;
        }
        return new SessionSummary(
                currentSession.serialNo,
                currentSession.songName,
                musicId,
                playMs,
                energy,
                calories,
                avgBpm,
                maxBpm,
                minBpm == Integer.MAX_VALUE ? 0 : minBpm,
                playInvalid,
                finishedRecord.getRecordId(),
                currentSession.startWallMs,
                endedAtMillis,
                samples,
                finishedRecord
        );
    }

    /**
     * Despite its name, this ends the manager's current song as a side effect and returns the
     * result for that segment.
     */
    private HeartRateSongResult findSegment(HeartRateManager manager, long endedAtMillis) {
        if (manager == null) {
            return null;
        }
        return manager.finishSong(endedAtMillis);
    }

    /**
     * Unlike the fallback path, this path takes its start and end times from the segment itself,
     * and each null heart-rate statistic becomes 0.
     */
    private SessionSummary buildSegmentSession(PendingSession currentSession,
                                               String musicId,
                                               long durationMs,
                                               boolean playInvalid,
                                               boolean runningInvalid,
                                               HeartRateSongResult segmentResult,
                                               FitnessRecord finishedRecord) {
        int energy = runningInvalid ? 0 : segmentResult.getCalories();
        int calories = energy <= 0 ? 0 : Math.max(1, segmentResult.getRunningMinutes());
        if (calories <= 0 && energy > 0) {
            calories = Math.max(1, Math.round(energy / 10f));
        }
        return new SessionSummary(
                currentSession.serialNo,
                currentSession.songName,
                musicId,
                durationMs,
                energy,
                calories,
                segmentResult.getAverageHeartRate() == null ? 0 : segmentResult.getAverageHeartRate(),
                segmentResult.getMaxHeartRate() == null ? 0 : segmentResult.getMaxHeartRate(),
                segmentResult.getMinHeartRate() == null ? 0 : segmentResult.getMinHeartRate(),
                playInvalid,
                finishedRecord.getRecordId(),
                segmentResult.getStartedAtMillis(),
                segmentResult.getEndedAtMillis(),
                segmentResult.getHeartRateSamples(),
                finishedRecord
        );
    }

    /**
     * Copies into a fresh mutable list, or returns an empty immutable list when there is no
     * manager.
     */
    private List<HeartRateSample2> collectSamples(HeartRateManager manager, long startedAtMillis, long endedAtMillis) {
        if (manager == null) {
            return Collections.emptyList();
        }
        List<HeartRateSample2> samples = new ArrayList<>();
        samples.addAll(manager.getHeartRateSamples(startedAtMillis, endedAtMillis));
        return samples;
    }

    /**
     * Only the MEDIUM and HIGH live display states produce a reading. fromBpm then re-derives the
     * level from the bpm alone, so a live HIGH at 110 bpm becomes a MEDIUM snapshot.
     */
    private HeartRateSnapshot readSnapshot() {
        HeartRateManager manager = HeartRateManager.peekInstance();
        if (manager == null) {
            return null;
        }
        HeartRateLiveSnapshot snapshot = manager.getLiveSnapshot();
        switch (snapshot.getDisplayState()) {
            case MEDIUM:
            case HIGH:
                return HeartRateSnapshot.fromBpm(snapshot.getHeartRate());
            default:
                return HeartRateSnapshot.unconnected();
        }
    }

    /**
     * Inclusive range, so 40 and 220 pass while 39 and 221 fail.
     */
    private static boolean isValidBpm(int bpm) {
        return bpm >= 40 && bpm <= 220;
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }

    public static class HeartRateSnapshot {
        public enum UiState {
            UNCONNECTED,
            MEDIUM,
            HIGH
        }

        private final int bpm;
        private final int textRes;
        private final int color;
        private final boolean stale;
        private final boolean hasReading;
        private final UiState state;

        private HeartRateSnapshot(int bpm, int textRes, int color, boolean stale, boolean hasReading, UiState state) {
            this.bpm = bpm;
            this.textRes = textRes;
            this.color = color;
            this.stale = stale;
            this.hasReading = hasReading;
            this.state = state;
        }

        public static HeartRateSnapshot unconnected() {
            return new HeartRateSnapshot(0, R.string.sport_heart_overlay_unconnected, Color.parseColor("#ccffffff"), false, false, UiState.UNCONNECTED);
        }

        /**
         * Above 120 is HIGH, and everything else is MEDIUM, including 0 or negative values. Both
         * cases mark the snapshot as having a reading.
         */
        private static HeartRateSnapshot fromBpm(int bpm) {
            if (bpm > 120) {
                return new HeartRateSnapshot(bpm, R.string.sport_heart_overlay_high, Color.parseColor("#ff5a3d"), false, true, UiState.HIGH);
            }
            return new HeartRateSnapshot(bpm, R.string.sport_heart_overlay_medium, Color.parseColor("#ff7a5c"), false, true, UiState.MEDIUM);
        }

        public int getTextRes() {
            return textRes;
        }

        public UiState getState() {
            return state;
        }

        /**
         * For example, 72 gives "72 bpm" while 0 or no reading gives "-- bpm". Locale.US keeps the
         * digits ASCII.
         */
        public String getBpmText() {
            if (hasReading && bpm > 0) {
                return String.format(Locale.US, "%d bpm", bpm);
            }
            return "-- bpm";
        }

        /**
         * A reading of 230 shows as "230 bpm" but is not valid, so the overlay hides its status
         * line.
         */
        public boolean isValid() {
            return hasReading && isValidBpm(bpm) && !stale;
        }

        public boolean isActive() {
            return state == UiState.MEDIUM || state == UiState.HIGH;
        }
    }

    /**
     * Immutable result of one finished session, kept as lastSummary until the next start.
     */
    public static class SessionSummary {
        public final String musicId;
        public final String serialNo;
        public final String songName;
        public final long elapsedMs;
        public final int energy;
        public final int calories;
        public final int avgBpm;
        public final int maxBpm;
        public final int minBpm;
        public final boolean shortWarmup;
        public final String label;
        public final long startMs;
        public final long endMs;
        public final List<HeartRateSample2> samples;
        public final FitnessRecord analysis;

        SessionSummary(String musicId,
                       String serialNo,
                       String songName,
                       long elapsedMs,
                       int energy,
                       int calories,
                       int avgBpm,
                       int maxBpm,
                       int minBpm,
                       boolean shortWarmup,
                       String label,
                       long startMs,
                       long endMs,
                       List<HeartRateSample2> samples,
                       FitnessRecord analysis) {
            this.musicId = musicId;
            this.serialNo = serialNo;
            this.songName = songName;
            this.elapsedMs = elapsedMs;
            this.energy = energy;
            this.calories = calories;
            this.avgBpm = avgBpm;
            this.maxBpm = maxBpm;
            this.minBpm = minBpm;
            this.shortWarmup = shortWarmup;
            this.label = label;
            this.startMs = startMs;
            this.endMs = endMs;
            // Copied into an unmodifiable list so later changes to the source list can't alter the
            // summary.
            this.samples = Collections.unmodifiableList(new ArrayList<>(samples));
            this.analysis = analysis;
        }
    }

    /**
     * Everything except finished is fixed at construction, and finished is only set by
     * finishSession.
     */
    private static class PendingSession {
        final String musicId;
        final String serialNo;
        final String songName;
        final long startWallMs;
        final long startElapsedMs;
        final FitnessSongSession fitnessSong;
        boolean finished;

        PendingSession(String musicId, String serialNo, String songName, long durationMs, String sessionId) {
            this.musicId = musicId;
            this.serialNo = serialNo;
            this.songName = songName;
            // Wall time stamps the session, while elapsedRealtime measures its duration.
            this.startWallMs = System.currentTimeMillis();
            this.startElapsedMs = SystemClock.elapsedRealtime();
            // The duration is passed in whole seconds, e.g. 185500 ms becomes 185, and a negative
            // duration becomes 0.
            this.fitnessSong = FitnessSongSession.create(
                    sessionId,
                    serialNo,
                    startWallMs,
                    (int) Math.max(0L, durationMs / 1000L)
            );
        }
    }
}

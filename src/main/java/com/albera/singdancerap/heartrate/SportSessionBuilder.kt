/*
 * Holds the session and song set by startSong, then on finishSong turns elapsed time and
 * heart-rate stats into a SongRecordResult with calories from CalorieCalculator. startSong must
 * run first, or finishSong throws IllegalArgumentException. State is not cleared afterwards, so a
 * repeated finishSong reuses the same song and start time.
 */
package com.albera.singdancerap.heartrate

/**
 * Tracks the active song lifecycle and converts heart-rate statistics into
 * finished song records.
 */
internal class SportSessionBuilder(
    private val calculator: CalorieCalculator
) {
    private var activeSession: SingingSessionInfo? = null
    private var activeSong: SongInfo? = null
    var activeStartedAtMillis: Long = 0L
        private set

    fun startSong(
        session: SingingSessionInfo,
        song: SongInfo,
        activeStartedAtMillis: Long
    ) {
        activeSession = session
        activeSong = song
        this.activeStartedAtMillis = activeStartedAtMillis
    }

    fun finishSong(
        endedAtMillis: Long,
        stats: HeartRateManager.HeartRateStats,
        samples: List<HeartRateSample>
    ): SongRecordResult {
        val session = requireNotNull(activeSession) { "startSong must be called first" }
        val song = requireNotNull(activeSong) { "startSong must be called first" }
        // Negative spans clamp to zero; for example, 90,000 ms elapsed gives 1.5 minutes.
        val durationMinutes = (endedAtMillis - activeStartedAtMillis)
            .coerceAtLeast(0L)
            .toDouble() / 1000.0 / 60.0

        // The average counts only when samples were recorded and it is positive; otherwise it is
        // null, and the calculator gets no heart rate.
        val averageHeartRate = stats.averageHeartRate
            .takeIf { stats.recordCount > 0 && it > 0 }
        val calories = calculator.calculateSongCalories(
            songProfile = CalorieCalculator.SongProfile(song.energy, song.difficulty),
            durationMinutes = durationMinutes,
            heartRate = averageHeartRate
        )
        // Max and min are dropped whenever the average is, so no record shows extremes without an
        // average.
        val maxHeartRate = stats.maxHeartRate
            .takeIf { averageHeartRate != null && it > 0 }
        val minHeartRate = stats.minHeartRate
            .takeIf { averageHeartRate != null && it > 0 }

        return SongRecordResult(
            // The session was opened at the song's start; it ends with the song.
            session = session.copy(endedAtMillis = endedAtMillis),
            song = song,
            startedAtMillis = activeStartedAtMillis,
            endedAtMillis = endedAtMillis,
            calorieResult = calories,
            averageHeartRate = averageHeartRate,
            maxHeartRate = maxHeartRate,
            minHeartRate = minHeartRate,
            heartRateSamples = samples
        )
    }
}

/*
 * Turns an in-memory workout payload into the request body used to save a record. Session totals
 * and the heart-rate summary are copied as they are, and every field except the session id carries
 * over. Each song result becomes one song entry, and the heart-rate samples from all songs are
 * merged into one curve.
 */
package com.albera.singdancerap.heartrate

object SportRecordApiMapper {
    /**
     * Each song's calories come from its calorie result, and its start and end times come from the
     * song's started and ended timestamps.
     */
    fun toSaveRequest(payload: SportRecordPayload): SportRecordSaveRequest {
        // The curve is sorted after flattening, so samples from overlapping or out-of-order songs
        // still come out in time order. Ties keep their song order.
        return SportRecordSaveRequest(
            deviceId = payload.deviceId,
            startTimeMillis = payload.startTimeMillis,
            endTimeMillis = payload.endTimeMillis,
            durationSeconds = payload.durationSeconds,
            totalCalories = payload.totalCalories,
            songCount = payload.songCount,
            averageHeartRate = payload.averageHeartRate,
            maxHeartRate = payload.maxHeartRate,
            minHeartRate = payload.minHeartRate,
            songs = payload.songs.map { song ->
                SportRecordSongRequest(
                    songId = song.song.songId,
                    songName = song.song.songName,
                    durationSeconds = song.durationSeconds,
                    calories = song.calorieResult.calories,
                    averageHeartRate = song.averageHeartRate,
                    maxHeartRate = song.maxHeartRate,
                    minHeartRate = song.minHeartRate,
                    startTimeMillis = song.startedAtMillis,
                    endTimeMillis = song.endedAtMillis
                )
            },
            heartRateCurve = payload.songs
                .flatMap { song -> song.heartRateSamples }
                .sortedBy { sample -> sample.timestampMillis }
                .map { sample ->
                    SportRecordHeartRatePoint(
                        timestampMillis = sample.timestampMillis,
                        value = sample.heartRate,
                        source = sample.source
                    )
                }
        )
    }
}

/*
 * Gathers heart rate input over UDP or BLE, karaoke device discovery and per-song calorie records
 * behind one object that an app calls. Its observable state comes straight from the manager and
 * discovery objects, so callers watch those rather than copies. Song recording needs startSong
 * before finishSong. finishSong reads the manager's current stats and the samples for the song's
 * time window. Finished songs are then combined into a session payload.
 */
package com.albera.singdancerap.heartrate

import android.bluetooth.BluetoothDevice
import android.content.Context
import java.net.SocketException

class SingDanceRapHeartRateSdk(
    context: Context,
    private val analytics: HeartRateAnalytics = NoOpHeartRateAnalytics
) {
    private val manager = HeartRateManager(context)
    private val discovery = KaraokeDeviceDiscovery()
    private val calculator = CalorieCalculator()
    private val sessionBuilder = SportSessionBuilder(calculator)

    val state = manager.sdkState
    val lastError = manager.lastError
    val currentHeartRate = manager.currentHeartRate
    val heartRateStats = manager.heartRateStats
    val heartRateDiagnostics = manager.heartRateDiagnostics
    val bleDevices = manager.bleReceiver.discoveredDevices
    val karaokeDevices = discovery.discoveredDevices

    /**
     * The start event is recorded before the manager is asked to start, so it is logged whether or
     * not starting succeeds.
     */
    fun startUdpReceiver() {
        analytics.onEvent(
            HeartRateAnalyticsEvent(
                "heart_rate_monitor_start",
                mapOf("source" to HeartRateManager.DataSource.UDP.name)
            )
        )
        manager.startUdpServer()
    }

    fun stopUdpReceiver() {
        manager.stopUdpServer()
    }

    fun startBleScan(durationMillis: Long = 10_000L) {
        analytics.onEvent(HeartRateAnalyticsEvent("heart_rate_scan_start"))
        manager.startBleScan(durationMillis)
    }

    fun stopBleScan() {
        manager.stopBleScan()
    }

    /**
     * A null address is reported as an empty string, so the event map holds only non-null values.
     */
    fun connectBleDevice(device: BluetoothDevice) {
        analytics.onEvent(
            HeartRateAnalyticsEvent(
                "heart_rate_device_connect_start",
                mapOf("address" to (device.address ?: ""))
            )
        )
        manager.connectBleDevice(device)
    }

    fun disconnectBle() {
        manager.disconnectBle()
    }

    fun getLiveHeartRateSnapshot(): LiveHeartRateSnapshot = manager.getLiveHeartRateSnapshot()

    fun resetStats() {
        manager.resetStats()
    }

    fun discoverKaraokeDevices(durationMillis: Long = 3_000L) {
        discovery.discover(durationMillis)
    }

    fun stopKaraokeDeviceDiscovery() {
        discovery.stopDiscovery()
    }

    @Throws(SocketException::class)
    fun startKaraokeDeviceResponder(deviceId: String, deviceName: String) {
        discovery.startResponder(deviceId, deviceName)
    }

    fun stopKaraokeDeviceResponder() {
        discovery.stopResponder()
    }

    fun startSong(session: SingingSessionInfo, song: SongInfo, startedAtMillis: Long) {
        sessionBuilder.startSong(session, song, startedAtMillis)
    }

    /**
     * All arguments are evaluated before finishSong runs, so the sample window runs from the
     * builder's start time for the active song up to endedAtMillis.
     */
    fun finishSong(endedAtMillis: Long = System.currentTimeMillis()): SongRecordResult {
        val result = sessionBuilder.finishSong(
            endedAtMillis,
            manager.heartRateStats.value,
            manager.heartRateSamplesBetween(
                sessionBuilder.activeStartedAtMillis,
                endedAtMillis
            )
        )
        analytics.onEvent(
            HeartRateAnalyticsEvent(
                "heart_rate_song_result",
                mapOf(
                    "session_id" to result.session.sessionId,
                    "song_id" to result.song.songId,
                    "calories" to result.calorieResult.calories.toString(),
                    "used_heart_rate" to result.calorieResult.usedHeartRate.toString()
                )
            )
        )
        return result
    }

    fun buildSportRecordPayload(session: SingingSessionInfo, songs: List<SongRecordResult>): SportRecordPayload {
        // Samples from every song are pooled. With no samples, the average, maximum and minimum
        // are all null. The average is truncated, so samples of 70 and 71 give 70.
        val heartRates = songs.flatMap { it.heartRateSamples }.map { it.heartRate }
        // Start, end and duration come from the session. Calories are summed over the songs, and
        // the song count is the size of the list.
        return SportRecordPayload(
            session.sessionId,
            session.deviceId,
            session.startedAtMillis,
            session.endedAtMillis,
            session.durationSeconds,
            songs.sumOf { it.calorieResult.calories },
            songs.size,
            heartRates.takeIf { it.isNotEmpty() }?.average()?.toInt(),
            heartRates.maxOrNull(),
            heartRates.minOrNull(),
            songs
        )
    }

    /**
     * The URI is built before the event is sent, so an exception from building it skips the event.
     */
    fun buildRecordUri(recordId: String): String {
        val uri = SportRecordScheme.buildRecordUri(recordId)
        analytics.onEvent(
            HeartRateAnalyticsEvent(
                "heart_rate_record_uri_created",
                mapOf("record_id" to recordId)
            )
        )
        return uri
    }

    /**
     * Discovery is released before the manager.
     */
    fun release() {
        discovery.release()
        manager.release()
    }
}

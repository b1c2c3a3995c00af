/*
 * Wraps a heart-rate SDK that is reached only through reflection and offers it as one shared
 * instance. That instance scans for BLE devices, connects to them, runs per-song sessions and
 * accepts samples routed in from a mini-program source. Public methods call into ReflectiveSdk,
 * which looks up classes and methods by name and turns any reflection failure into null or a
 * default value. A missing SDK therefore shows up as FAILED or IDLE state and empty data instead
 * of exceptions. Cached fields are refreshed by syncFromSdk before they are returned or pushed to
 * listeners. A connect request starts a generation-numbered candidate that a main-thread runnable
 * polls every 250 ms for up to 10 s, and the device is saved to LastDeviceStore only if the link
 * reports CONNECTED. While BLE is connected it wins over mini-program data: syncBleSource sets BLE
 * as the source and clears the mini-program store.
 */
package cn.calnovo.karaoke.box.singdancerap

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow

/**
 * getOrCreate and obtain keep a single process-wide instance, so every screen shares the same SDK
 * object, listener set, buffers and connect candidate.
 */
class HeartRateManager(context: Context) {
    /**
     * Flat copy of one SDK scan entry. The address is empty when the entry has no BluetoothDevice
     * or reading its address throws, and rssi is 0 when it is missing.
     */
    private data class SdkDevice(
        val device: BluetoothDevice?,
        val name: String,
        val address: String,
        val rssi: Int
    )

    /**
     * A pending connect attempt. The generation ties it to the poll that checks it, and the
     * deadline is measured on SystemClock.uptimeMillis, the same clock the poll compares against.
     */
    private data class SuccessfulDeviceCandidate(
        val address: String,
        val name: String,
        val generation: Long,
        val deadlineUptimeMillis: Long
    )

    /**
     * Every SDK call is made by class and method name. Any lookup or invocation error is caught
     * and becomes null, 0, an empty list or a default data object, so callers never see reflection
     * exceptions.
     */
    private class ReflectiveSdk(context: Context) {
        private val sdkInstance: Any?
        private val sdkClass: Class<*>?
        private val initError: HeartRateError?

        init {
            // Values are collected in locals first because the three vals below may be assigned
            // only once, after both try blocks have run.
            var instance: Any? = null
            var clazz: Class<*>? = null
            var error: Throwable? = null
            try {
                clazz = Class.forName(SDK_CLASS_NAME)
                try {
                    // The SDK constructor takes a Context and an analytics object, and the no-op
                    // analytics singleton is read from its static INSTANCE field.
                    val analyticsInterface = Class.forName(ANALYTICS_INTERFACE_NAME)
                    val analyticsInstance = Class.forName(NO_OP_ANALYTICS_CLASS_NAME)
                        .getField("INSTANCE")
                        .get(null)
                    instance = clazz.getConstructor(Context::class.java, analyticsInterface)
                        .newInstance(context, analyticsInstance)
                } catch (t: Throwable) {
                    // If construction fails after the class was found, clazz is kept but
                    // sdkInstance stays null, and invokeMethod and readField return null whenever
                    // sdkInstance is null.
                    error = t
                }
            } catch (t: Throwable) {
                error = t
            }
            sdkInstance = instance
            sdkClass = clazz
            // Any failure in either block becomes a CONNECT_FAILED error that keeps the original
            // throwable as its cause, and getLastError reports it whenever the SDK gives no error
            // of its own.
            initError = error?.let {
                HeartRateError(
                    HeartRateErrorCode.CONNECT_FAILED,
                    "SingDanceRap heart rate SDK is unavailable",
                    it
                )
            }
        }

        fun getState(): HeartRateSdkState {
            // A null here means the getter failed or returned no value. That reads as FAILED if
            // construction failed and as IDLE otherwise.
            val stateValue = readValue("getState") ?: return if (initError != null) {
                HeartRateSdkState.FAILED
            } else {
                HeartRateSdkState.IDLE
            }
            // The SDK enum is matched to the local enum by constant name, and a non-enum value or
            // an unknown name both give FAILED.
            val name = enumName(stateValue) ?: return HeartRateSdkState.FAILED
            return runCatching { HeartRateSdkState.valueOf(name) }.getOrDefault(HeartRateSdkState.FAILED)
        }

        fun getCurrentHeartRate(): Int {
            // A missing SDK, a failed call or a non-Int value all give 0.
            return readValue("getCurrentHeartRate") as? Int ?: 0
        }

        fun getHeartRateStats(): HeartRateStats {
            // Each statistic is read through its own getter, so one missing getter zeroes only
            // that field.
            val stats = readValue("getHeartRateStats") ?: return HeartRateStats()
            return HeartRateStats(
                currentHeartRate = invokeNoArg(stats, "getCurrentHeartRate") as? Int ?: 0,
                averageHeartRate = invokeNoArg(stats, "getAverageHeartRate") as? Int ?: 0,
                maxHeartRate = invokeNoArg(stats, "getMaxHeartRate") as? Int ?: 0,
                minHeartRate = invokeNoArg(stats, "getMinHeartRate") as? Int ?: 0,
                recordCount = invokeNoArg(stats, "getRecordCount") as? Int ?: 0
            )
        }

        fun getHeartRateDiagnostics(): HeartRateDiagnostics {
            val diagnostics = readValue("getHeartRateDiagnostics") ?: return HeartRateDiagnostics()
            // An unknown or non-enum source name leaves source null rather than failing the whole
            // read.
            val sourceName = enumName(invokeNoArg(diagnostics, "getSource"))
            return HeartRateDiagnostics(
                source = sourceName?.let { parseDataSource(it) },
                rawHeartRate = invokeNoArg(diagnostics, "getRawHeartRate") as? Int ?: 0,
                smoothedHeartRate = invokeNoArg(diagnostics, "getSmoothedHeartRate") as? Int ?: 0,
                validCount = invokeNoArg(diagnostics, "getValidCount") as? Int ?: 0,
                invalidCount = invokeNoArg(diagnostics, "getInvalidCount") as? Int ?: 0,
                lastUpdateTime = invokeNoArg(diagnostics, "getLastUpdateTime") as? Long ?: 0L,
                lastInvalidReason = invokeNoArg(diagnostics, "getLastInvalidReason") as? String ?: ""
            )
        }

        fun getLastError(): HeartRateError? {
            // When the SDK's error value is null, the error from construction is returned, which
            // is null if the SDK loaded.
            val error = readValue("getLastError") ?: return initError
            val codeName = enumName(invokeNoArg(error, "getCode"))
            val code = codeName?.let {
                runCatching { HeartRateErrorCode.valueOf(it) }.getOrNull()
            } ?: HeartRateErrorCode.CONNECT_FAILED
            return HeartRateError(
                code = code,
                message = invokeNoArg(error, "getMessage") as? String ?: "",
                cause = invokeNoArg(error, "getCause") as? Throwable
            )
        }

        fun getBleDevices(): List<SdkDevice> {
            // A result that is not a List gives an empty list, and null entries are dropped below.
            val devices = readValue("getBleDevices") as? List<*> ?: return emptyList()
            return devices.mapNotNull { item ->
                if (item == null) return@mapNotNull null
                val device = invokeNoArg(item, "getDevice") as? BluetoothDevice
                // Reading the address is wrapped separately so a throwing BluetoothDevice still
                // yields an entry with an empty address.
                val address = runCatching { device?.address ?: "" }.getOrDefault("")
                SdkDevice(
                    device = device,
                    name = invokeNoArg(item, "getName") as? String ?: "",
                    address = address,
                    rssi = invokeNoArg(item, "getRssi") as? Int ?: 0
                )
            }
        }

        /**
         * The connection state is read from a private "manager" field. Its state may be a
         * StateFlow of the enum or may itself be the enum. Callers compare the enum name, such as "CONNECTED"
         * or "CONNECTING", as a string.
         */
        fun getBleConnectionState(): String? {
            // The field is read with getDeclaredField on the SDK class, so it must be declared on
            // that class itself and not inherited.
            val manager = readField("manager") ?: return null
            val receiver = invokeNoArg(manager, "getBleReceiver") ?: return null
            val state = invokeNoArg(receiver, "getConnectionState") ?: return null
            // A value that is neither a StateFlow holding an enum nor an enum gives null, so
            // comparisons with "CONNECTED" are simply false.
            return enumName((state as? StateFlow<*>)?.value ?: state)
        }

        fun startBleScan(timeoutMs: Long) {
            // The primitive long type must be given: getMethod matches parameter types exactly and
            // would not find the method with the boxed Long class.
            invokeMethod("startBleScan", arrayOf<Class<*>>(Long::class.javaPrimitiveType!!), timeoutMs)
        }

        fun stopBleScan() {
            invokeMethod("stopBleScan")
        }

        fun connectBleDevice(device: BluetoothDevice) {
            invokeMethod("connectBleDevice", arrayOf(BluetoothDevice::class.java), device)
        }

        fun disconnectBle() {
            invokeMethod("disconnectBle")
        }

        fun startSong(
            sessionId: String,
            deviceId: String,
            songId: String,
            songName: String,
            songLevel: Int,
            startedAtMillis: Long,
            localStartElapsedRealtimeMs: Long
        ) {
            // The session is open: it ends where it starts until the SDK's finishSong closes it.
            val sessionInfo = createSessionInfo(sessionId, deviceId, startedAtMillis, startedAtMillis)
                ?: return
            // If either info object cannot be built, the song is not started and the stats are not
            // reset.
            val songInfo = createSongInfo(songId, songName, songLevel) ?: return
            // These lookups are not wrapped, but they are reached only after createSessionInfo and
            // createSongInfo have already loaded the same two classes.
            val methodSessionClass = Class.forName(SESSION_INFO_CLASS_NAME)
            val methodSongClass = Class.forName(SONG_INFO_CLASS_NAME)
            // The SDK's average, max and min run since its last reset, so each song starts one.
            invokeMethod("resetStats")
            // The reset and start calls are both wrapped in invokeMethod, so a failure of either
            // one is silently ignored.
            invokeMethod(
                "startSong",
                arrayOf<Class<*>>(methodSessionClass, methodSongClass, Long::class.javaPrimitiveType!!),
                sessionInfo,
                songInfo,
                startedAtMillis
            )
        }

        /**
         * Returns null when the SDK is absent or finishSong fails or returns null.
         */
        fun finishSong(endedAtMillis: Long): HeartRateSongResult? {
            val result = invokeMethod(
                "finishSong",
                arrayOf<Class<*>>(Long::class.javaPrimitiveType!!),
                endedAtMillis
            ) ?: return null
            val song = invokeNoArg(result, "getSong")
            val calorieResult = invokeNoArg(result, "getCalorieResult")
            // A missing or non-List sample list is treated as empty.
            val rawSamples = invokeNoArg(result, "getHeartRateSamples") as? List<*> ?: emptyList<Any>()
            val samples = rawSamples.mapNotNull { sample ->
                if (sample == null) return@mapNotNull null
                // Samples without an Int heart rate are dropped. A missing timestamp becomes 0 and
                // an unknown source becomes BLE.
                val heartRate = invokeNoArg(sample, "getHeartRate") as? Int ?: return@mapNotNull null
                HeartRateSample2(
                    heartRate = heartRate,
                    timestampMillis = invokeNoArg(sample, "getTimestampMillis") as? Long ?: 0L,
                    source = enumName(invokeNoArg(sample, "getSource"))?.let { parseDataSource(it) }
                        ?: HeartRateDataSource.BLE
                )
            }
            // A missing song or calorie object makes its getters return null, so those fields fall
            // back to empty strings and zeros. endedAtMillis falls back to the value passed in,
            // and the heart-rate aggregates stay null when absent.
            return HeartRateSongResult(
                songId = invokeNoArg(song, "getSongId") as? String ?: "",
                songName = invokeNoArg(song, "getSongName") as? String ?: "",
                startedAtMillis = invokeNoArg(result, "getStartedAtMillis") as? Long ?: 0L,
                endedAtMillis = invokeNoArg(result, "getEndedAtMillis") as? Long ?: endedAtMillis,
                calories = invokeNoArg(calorieResult, "getCalories") as? Int ?: 0,
                runningMinutes = invokeNoArg(calorieResult, "getRunningMinutes") as? Int ?: 0,
                averageHeartRate = invokeNoArg(result, "getAverageHeartRate") as? Int,
                maxHeartRate = invokeNoArg(result, "getMaxHeartRate") as? Int,
                minHeartRate = invokeNoArg(result, "getMinHeartRate") as? Int,
                heartRateSamples = samples
            )
        }

        fun startUdpReceiver() {
            invokeMethod("startUdpReceiver")
        }

        fun getLiveSnapshot(): HeartRateLiveSnapshot {
            // The snapshot is returned as a plain object, so it is read with invokeMethod and not
            // through readValue, which would expect a StateFlow.
            val snapshot = invokeMethod("getLiveHeartRateSnapshot") ?: return HeartRateLiveSnapshot()
            return HeartRateLiveSnapshot(
                source = enumName(invokeNoArg(snapshot, "getSource"))?.let { parseDataSource(it) },
                transportState = enumName(invokeNoArg(snapshot, "getTransportState"))?.let {
                    // Unknown transport state names fall back to IDLE, and unknown data state
                    // names fall back to NO_SAMPLE.
                    runCatching { HeartRateTransportState.valueOf(it) }.getOrNull()
                } ?: HeartRateTransportState.IDLE,
                dataState = enumName(invokeNoArg(snapshot, "getDataState"))?.let {
                    runCatching { HeartRateDataState.valueOf(it) }.getOrNull()
                } ?: HeartRateDataState.NO_SAMPLE,
                heartRate = invokeNoArg(snapshot, "getHeartRate") as? Int ?: 0,
                lastValidSampleTime = invokeNoArg(snapshot, "getLastValidSampleTime") as? Long ?: 0L
            )
        }

        private fun enumName(value: Any?): String? {
            // Returns null for null and for anything that is not an enum constant.
            return (value as? Enum<*>)?.name
        }

        private fun parseDataSource(value: String): HeartRateDataSource? {
            return runCatching { HeartRateDataSource.valueOf(value) }.getOrNull()
        }

        private fun readField(name: String): Any? {
            val target = sdkInstance ?: return null
            // sdkClass is preferred over the runtime class so declared fields of the SDK type are
            // found.
            val clazz = sdkClass ?: target.javaClass
            return runCatching {
                val field = clazz.getDeclaredField(name)
                field.isAccessible = true
                field.get(target)
            }.getOrNull()
        }

        /**
         * SDK getters return a StateFlow. The current value is read through the public StateFlow
         * interface (its runtime class is not public), and a missing holder or value gives null.
         */
        private fun readValue(name: String): Any? {
            val stateObject = invokeMethod(name) ?: return null
            // A method that returns something other than a StateFlow also gives null here.
            return (stateObject as? StateFlow<*>)?.value
        }

        /**
         * getMethod finds only public methods, inherited ones included. A null target, a missing
         * method or a throwing call all give null.
         */
        private fun invokeNoArg(target: Any?, name: String): Any? {
            val instance = target ?: return null
            return runCatching {
                instance.javaClass.getMethod(name).invoke(instance)
            }.getOrNull()
        }

        /**
         * parameterTypes must list the exact Java types of args in order; the default empty array
         * looks up a no-argument method.
         */
        private fun invokeMethod(
            name: String,
            parameterTypes: Array<Class<*>> = emptyArray(),
            vararg args: Any?
        ): Any? {
            val target = sdkInstance ?: return null
            val clazz = sdkClass ?: target.javaClass
            return runCatching {
                val method = clazz.getMethod(name, *parameterTypes)
                method.invoke(target, *args)
            }.getOrNull()
        }

        private fun createSessionInfo(
            sessionId: String,
            deviceId: String,
            startedAtMillis: Long,
            endedAtMillis: Long
        ): Any? {
            return runCatching {
                val sessionClass = Class.forName(SESSION_INFO_CLASS_NAME)
                // java.lang.Long.TYPE is the primitive long, which the constructor lookup needs to
                // match a Kotlin Long parameter.
                val constructor = sessionClass.getConstructor(
                    String::class.java,
                    String::class.java,
                    java.lang.Long.TYPE,
                    java.lang.Long.TYPE
                )
                constructor.newInstance(sessionId, deviceId, startedAtMillis, endedAtMillis)
            }.getOrNull()
        }

        private fun createSongInfo(
            songId: String,
            songName: String,
            songLevel: Int
        ): Any? {
            return runCatching {
                val energyClass = Class.forName(CALORIE_SONG_ENERGY_CLASS_NAME)
                // The energy constant is chosen by the name "NORMAL". If no constant has that
                // name, null is passed to the constructor.
                val songEnergy = energyClass.enumConstants.firstOrNull { enumName(it) == "NORMAL" }
                val songInfoClass = Class.forName(SONG_INFO_CLASS_NAME)
                val constructor = songInfoClass.getConstructor(
                    String::class.java,
                    String::class.java,
                    java.lang.Integer.TYPE,
                    energyClass,
                    java.lang.Integer.TYPE
                )
                constructor.newInstance(songId, songName, songLevel, songEnergy, 3)
            }.getOrNull()
        }
    }

    /**
     * Sorts by descending RSSI because the arguments are swapped. For example, a device at -40
     * comes before one at -70.
     */
    private class RssiComparator : Comparator<HeartRateDevice> {
        override fun compare(left: HeartRateDevice, right: HeartRateDevice): Int {
            return compareValues(right.rssi, left.rssi)
        }
    }

    companion object {
        private const val SDK_CLASS_NAME = "com.albera.singdancerap.heartrate.SingDanceRapHeartRateSdk"
        private const val ANALYTICS_INTERFACE_NAME = "com.albera.singdancerap.heartrate.HeartRateAnalytics"
        private const val NO_OP_ANALYTICS_CLASS_NAME = "com.albera.singdancerap.heartrate.NoOpHeartRateAnalytics"
        private const val SESSION_INFO_CLASS_NAME = "com.albera.singdancerap.heartrate.SingingSessionInfo"
        private const val SONG_INFO_CLASS_NAME = "com.albera.singdancerap.heartrate.SongInfo"
        private const val CALORIE_SONG_ENERGY_CLASS_NAME = "com.albera.singdancerap.heartrate.CalorieCalculator\$SongEnergy"
        /**
         * With the 250 ms poll, a candidate that never connects is checked about 40 times before
         * it is completed as failed.
         */
        private const val CONNECT_TIMEOUT_MS = 10_000L

        /**
         * Volatile lets the unlocked first read in getOrCreate see an instance published by
         * another thread.
         */
        @Volatile
        private var instance: HeartRateManager? = null

        @JvmStatic
        fun peekInstance(): HeartRateManager? = instance

        @JvmStatic
        fun getOrCreate(context: Context): HeartRateManager {
            // Double-checked creation: the second null check inside the lock stops two racing
            // threads from each building an SDK instance.
            return instance ?: synchronized(this) {
                instance ?: HeartRateManager(context.applicationContext).also { instance = it }
            }
        }

        /** The name the player screen calls getOrCreate by. */
        @JvmStatic
        fun obtain(context: Context): HeartRateManager = getOrCreate(context)
    }

    /**
     * The application context is used so the SDK does not hold an Activity passed to getOrCreate.
     */
    private val sdk = ReflectiveSdk(context.applicationContext)
    /**
     * Being a set, the same listener added twice is notified once. Notifications iterate over a
     * toList copy, so a listener may remove itself during a callback.
     */
    private val listeners = mutableSetOf<HeartRateSdkListener>()
    /**
     * Cache from scan address to BluetoothDevice, which connectByAddress checks before asking the
     * SDK or the adapter.
     */
    private val bleDevices = linkedMapOf<String, BluetoothDevice>()
    private val sampleBuffer = HeartRateSampleBuffer()
    private val miniProgramHeartRateStore = MiniProgramHeartRateStore()
    private val fitnessBindingController = MiniProgramFitnessBindingController.getInstance()
    /**
     * connectCheckTask is posted here, so candidate checks run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var sdkState: HeartRateSdkState = HeartRateSdkState.IDLE
    private var currentHeartRate: Int = 0
    private var heartRateStats: HeartRateStats = HeartRateStats()
    private var heartRateDiagnostics: HeartRateDiagnostics = HeartRateDiagnostics()
    private var lastError: HeartRateError? = null
    private var udpStarted: Boolean = false
    private var lastAddress: String? = null
    /**
     * Bumped both when a candidate begins and when it completes, so a check scheduled for an older
     * generation finds no match and does nothing.
     */
    private var sessionGeneration = 0L
    private var successfulDeviceCandidate: SuccessfulDeviceCandidate? = null
    private var lastLoggedSource: HeartRateDataSource? = null
    private var lastLoggedDataState: HeartRateDataState? = null
    private var lastLoggedMiniProgramActive: Boolean? = null
    /**
     * Null until BLE connects or a mini-program sample is accepted; then BLE or MINI_PROGRAM.
     */
    private var activeDataSource: HeartRateDataSource? = null

    // 主动连接/断开 BLE 时置位；BLE 连上或小程序心率被接收后清除
    private var manualBleAction: Boolean = false

    /**
     * Polls the pending candidate. It completes the candidate on connection, on SDK FAILED or at
     * the deadline, and otherwise posts itself again.
     */
    private val connectCheckTask = object : Runnable {
        override fun run() {
            // The candidate is read under the manager lock, but the SDK is queried outside it.
            val candidate = synchronized(this@HeartRateManager) { successfulDeviceCandidate } ?: return
            val state = sdk.getState()
            val connected = sdk.getBleConnectionState() == "CONNECTED"
            // Example: connected at 3 s completes with true; FAILED at 2 s completes at once with
            // false; still connecting after 10 s completes with false.
            if (!connected && state != HeartRateSdkState.FAILED) {
                if (SystemClock.uptimeMillis() < candidate.deadlineUptimeMillis) {
                    rescheduleDeadlineCheck(candidate.generation)
                    return
                }
            }
            completeCandidate(candidate, connected)
        }
    }

    fun addListener(listener: HeartRateSdkListener) {
        listeners += listener
        // A new listener is first brought up to date: state, heart rate and stats, the device list
        // and any last error are pushed to it at once.
        syncFromSdk()
        listener.onSdkStateChanged(getSdkState())
        listener.onEvent(getCurrentHeartRate(), getHeartRateStats())
        listener.onSamples(getBleDevices())
        getLastError()?.let { listener.onDeviceFound(it) }
    }

    fun removeListener(listener: HeartRateSdkListener) {
        listeners -= listener
    }

    fun startBleScan(timeoutMs: Long) {
        // Cached devices from an earlier scan are dropped so a stale entry cannot be used during
        // the new scan.
        bleDevices.clear()
        sdk.startBleScan(timeoutMs)
        refreshAndNotifyAll()
    }

    fun stopBleScan() {
        sdk.stopBleScan()
        refreshAndNotifyAll()
    }

    @Synchronized
    fun connectBleDevice(device: BluetoothDevice) {
        // Marks this link change as requested here, so routeMiniProgramHeartRate does not report
        // the next mini-program sample as arriving after a BLE disconnect.
        manualBleAction = true
        sdk.connectBleDevice(device)
        refreshAndNotifyAll()
    }

    fun connectByAddress(address: String): Boolean {
        // A blank or whitespace-only address fails at once.
        val normalizedAddress = normalizeAddress(address) ?: return false
        val sdkDevice = getSdkDeviceByAddress(normalizedAddress)
        // Lookup order: the cached scan map (ignoring case), then the SDK's current scan list,
        // then the Bluetooth adapter by address.
        val device = bleDevices.entries.firstOrNull { it.key.equals(normalizedAddress, true) }?.value
            ?: sdkDevice?.device
            ?: resolveBluetoothDevice(normalizedAddress)
            ?: return false

        bleDevices[normalizedAddress] = device
        // The candidate is started only after the connect call returns. Any exception, including
        // one from building the candidate, makes this return false.
        return runCatching {
            connectBleDevice(device)
            beginCandidate(normalizedAddress, resolveDeviceName(normalizedAddress, sdkDevice?.name))
            true
        }.getOrElse {
            false
        }
    }

    /**
     * 幂等连接入口：已连接，或同一地址正在连接/重连时直接返回 true。
     */
    fun requestConnect(address: String): Boolean {
        if (address.isBlank()) return false
        // Returns true if any device is connected, not only the one at this address.
        if (sdk.getBleConnectionState() == "CONNECTED") return true

        val state = getSdkState()
        // This is a repeat only if the same address, ignoring case, was the last one requested and
        // the SDK is still connecting or reconnecting.
        val alreadyConnecting =
            lastAddress.equals(address, true) &&
                (state == HeartRateSdkState.CONNECTING || state == HeartRateSdkState.RECONNECTING)
        if (alreadyConnecting) return true

        // lastAddress is kept as passed in, not normalized, and is updated only when the connect
        // call was made.
        val ok = connectByAddress(address)
        if (ok) {
            // 记录最近一次请求连接的地址
            lastAddress = address
        }
        return ok
    }

    @Synchronized
    fun disconnectBle() {
        manualBleAction = true
        sdk.disconnectBle()
        refreshAndNotifyAll()
    }

    fun startSong(
        sessionId: String,
        deviceId: String,
        songId: String,
        songName: String,
        songLevel: Int,
        startedAtMillis: Long,
        localStartElapsedRealtimeMs: Long
    ) {
        // localStartElapsedRealtimeMs is passed through.
        sdk.startSong(
            sessionId = sessionId,
            deviceId = deviceId,
            songId = songId,
            songName = songName,
            songLevel = songLevel,
            startedAtMillis = startedAtMillis,
            localStartElapsedRealtimeMs = localStartElapsedRealtimeMs
        )
    }

    fun finishSong(endedAtMillis: Long): HeartRateSongResult? {
        // SDK samples are kept in sampleBuffer so getHeartRateSamples can return them after the
        // song has ended.
        val sdkResult = sdk.finishSong(endedAtMillis)
        if (sdkResult != null) {
            for (sample in sdkResult.heartRateSamples) {
                sampleBuffer.add(sample)
            }
        }
        if (sdkResult == null) return null
        // Mini-program samples are taken for the same start and end times the SDK reported, which
        // may differ from the endedAtMillis passed in.
        val miniProgramSamples = miniProgramHeartRateStore.getSamplesBetween(
            sdkResult.startedAtMillis, sdkResult.endedAtMillis
        )
        // BLE and mini-program samples are merged into one list ordered by timestamp, and samples
        // with equal timestamps keep their list order.
        val mergedSamples = (sdkResult.heartRateSamples + miniProgramSamples)
            .sortedBy { it.timestampMillis }
        return sdkResult.copy(heartRateSamples = mergedSamples)
    }

    @Synchronized
    fun startUdp() {
        // A second call does not start the receiver again; it only refreshes listeners.
        if (udpStarted) {
            refreshAndNotifyAll()
            return
        }
        sdk.startUdpReceiver()
        udpStarted = true
        refreshAndNotifyAll()
    }

    /** The name the player screen calls startUdp by: heart rate over UDP port 9999. */
    fun start() = startUdp()

    fun getHeartRateSamples(fromMillis: Long, toMillis: Long): List<HeartRateSample2> {
        // Combines buffered SDK samples with mini-program samples in the same range, ordered by
        // timestamp.
        return (sampleBuffer.getSamplesBetween(fromMillis, toMillis) +
            miniProgramHeartRateStore.getSamplesBetween(fromMillis, toMillis))
            .sortedBy { it.timestampMillis }
    }

    /**
     * 接收小程序上报的心率；BLE 已连接时忽略小程序数据。
     */
    @Synchronized
    fun routeMiniProgramHeartRate(
        heartRate: Int,
        sourceId: String?,
        bindingId: String?
    ): MiniProgramHeartRateRouteResult {
        // 0 表示无读数，其余值须在 40..220 bpm 之间
        if (heartRate != 0 && heartRate !in 40..220) {
            // Example: 30 or 221 is rejected here; 0, 40 and 220 pass on to the store.
            return MiniProgramHeartRateRouteResult.REJECTED
        }
        // A connected BLE link filters the sample out, and the same call clears any stored
        // mini-program samples.
        if (syncBleSource()) {
            return MiniProgramHeartRateRouteResult.FILTERED_BY_BLE
        }
        // Computed before the state changes below: true when BLE was the last source and no
        // connect or disconnect was requested here since.
        val afterBleDisconnect = activeDataSource == HeartRateDataSource.BLE && !manualBleAction
        // The store can still refuse the sample, and then the source and flags are left unchanged.
        if (!miniProgramHeartRateStore.recordSample(heartRate, sourceId)) {
            return MiniProgramHeartRateRouteResult.REJECTED
        }
        activeDataSource = HeartRateDataSource.MINI_PROGRAM
        manualBleAction = false
        // Each accepted sample passes its bindingId to the binding controller.
        fitnessBindingController.bind(bindingId)
        return if (afterBleDisconnect) {
            MiniProgramHeartRateRouteResult.ACCEPTED_AFTER_BLE_DISCONNECT
        } else {
            MiniProgramHeartRateRouteResult.ACCEPTED
        }
    }

    @Synchronized
    fun getActiveDataSource(): HeartRateDataSource? {
        // Checking the link first means a connected BLE device is reported as the source even if
        // mini-program data came last.
        syncBleSource()
        return activeDataSource
    }

    fun getSdkState(): HeartRateSdkState {
        // Each getter makes all five SDK reads before returning its one field.
        syncFromSdk()
        return sdkState
    }

    fun getCurrentHeartRate(): Int {
        syncFromSdk()
        return currentHeartRate
    }

    fun getHeartRateStats(): HeartRateStats {
        syncFromSdk()
        return heartRateStats
    }

    fun getLastError(): HeartRateError? {
        syncFromSdk()
        return lastError
    }

    fun getBleDevices(): List<HeartRateDevice> {
        val devices = sdk.getBleDevices()
        // The address map is rebuilt from this scan list. Entries with a blank address or no
        // BluetoothDevice are listed but not cached, so connectByAddress cannot find them here.
        bleDevices.clear()
        devices.forEach { device ->
            val adapterDevice = device.device
            if (device.address.isNotBlank() && adapterDevice != null) {
                bleDevices[device.address] = adapterDevice
            }
        }
        return devices
            .map {
                HeartRateDevice(
                    id = it.address.ifBlank { it.name },
                    name = it.name,
                    address = it.address,
                    rssi = it.rssi,
                    source = HeartRateDataSource.BLE
                )
            }
            .sortedWith(RssiComparator())
    }

    fun getPreferredDevice(): HeartRateDevice? {
        // Reads the device saved when an earlier connect attempt completed as connected.
        return LastDeviceStore.loadLastDevice()
    }

    /**
     * 实时心率快照：BLE 已连接时取 SDK 快照，否则在小程序为当前数据源时优先使用小程序快照。
     */
    @Synchronized
    fun getLiveSnapshot(): HeartRateLiveSnapshot {
        val bleConnected = syncBleSource()
        var miniProgramSnapshot: HeartRateLiveSnapshot? = null
        // The mini-program snapshot is used only when BLE is not connected and the mini-program is
        // the current source.
        if (!bleConnected && activeDataSource == HeartRateDataSource.MINI_PROGRAM) {
            miniProgramSnapshot = miniProgramHeartRateStore.snapshot()
        }
        val snapshot = if (bleConnected) {
            sdk.getLiveSnapshot()
        } else {
            // If neither BLE nor the mini-program is active, the SDK snapshot is returned anyway.
            miniProgramSnapshot ?: sdk.getLiveSnapshot()
        }
        // miniActive tells whether the mini-program snapshot was the one returned.
        logLiveSourceIfChanged(snapshot, miniProgramSnapshot != null)
        return snapshot
    }

    @Synchronized
    fun reset() {
        // 清空小程序心率缓存与绑定状态
        miniProgramHeartRateStore.reset()
        // Only mini-program data and binding are reset; the SDK connection and the BLE state are
        // left as they are.
        fitnessBindingController.unbind()
    }

    val isConnecting: Boolean
        /**
         * Goes straight to the SDK connection state, so it can differ from the cached sdkState.
         */
        @Synchronized get() = sdk.getBleConnectionState() == "CONNECTING"

    val isConnected: Boolean
        @Synchronized get() {
            // This getter has side effects: when BLE is connected it sets the source to BLE and
            // clears the mini-program store.
            return syncBleSource()
        }

    private fun refreshAndNotifyAll() {
        // Refreshing first makes every notification below carry values read in the same pass.
        syncFromSdk()
        notifySdkState()
        notifyHeartRate()
        // The last error is delivered through onDeviceFound, as addListener does.
        lastError?.let { notifyDeviceFound(it) }
    }

    private fun syncFromSdk() {
        // Reads one value at a time, so the five fields can come from slightly different SDK
        // moments.
        sdkState = sdk.getState()
        lastError = sdk.getLastError()
        currentHeartRate = sdk.getCurrentHeartRate()
        heartRateStats = sdk.getHeartRateStats()
        heartRateDiagnostics = sdk.getHeartRateDiagnostics()
    }

    private fun notifySdkState() {
        val state = sdkState
        listeners.toList().forEach { it.onSdkStateChanged(state) }
    }

    private fun notifyHeartRate() {
        val bpm = currentHeartRate
        val stats = heartRateStats
        listeners.toList().forEach { it.onEvent(bpm, stats) }
    }

    private fun notifyDeviceFound(error: HeartRateError) {
        listeners.toList().forEach { it.onDeviceFound(error) }
    }

    /**
     * BLE 已连接时把当前数据源切回 BLE，返回是否已连接。
     */
    private fun syncBleSource(): Boolean {
        val connected = sdk.getBleConnectionState() == "CONNECTED"
        if (connected) {
            activeDataSource = HeartRateDataSource.BLE
            manualBleAction = false
            // Mini-program samples are dropped whenever BLE is seen connected, so they cannot mix
            // with BLE data later.
            miniProgramHeartRateStore.clear()
        }
        return connected
    }

    private fun logLiveSourceIfChanged(snapshot: HeartRateLiveSnapshot, miniProgramActive: Boolean) {
        // The compare-and-store runs under the lock, so two threads seeing the same change log it
        // only once.
        val changed = synchronized(this) {
            if (lastLoggedSource == snapshot.source &&
                lastLoggedDataState == snapshot.dataState &&
                lastLoggedMiniProgramActive == miniProgramActive
            ) {
                false
            } else {
                lastLoggedSource = snapshot.source
                lastLoggedDataState = snapshot.dataState
                lastLoggedMiniProgramActive = miniProgramActive
                true
            }
        }
        if (changed) {
            // Logged only when the source, data state or mini-program flag changes, not on every
            // snapshot.
            Log.i(
                "HeartRatePush",
                "event=live_source_changed, miniActive=$miniProgramActive, source=${snapshot.source}, " +
                    "dataState=${snapshot.dataState}, bpm=${snapshot.heartRate}, " +
                    "lastValidTime=${snapshot.lastValidSampleTime}"
            )
        }
    }

    private fun getSdkDeviceByAddress(address: String): SdkDevice? {
        return runCatching {
            // Any failure while reading the scan list gives null.
            sdk.getBleDevices().firstOrNull { it.address.equals(address, true) }
        }.getOrNull()
    }

    @Synchronized
    private fun beginCandidate(address: String, name: String?) {
        // A new candidate replaces any pending one. The old one's check then sees a different
        // generation and stops.
        sessionGeneration += 1
        val generation = sessionGeneration
        successfulDeviceCandidate = SuccessfulDeviceCandidate(
            address = address,
            name = name?.takeIf { it.isNotBlank() } ?: address,
            generation = generation,
            deadlineUptimeMillis = SystemClock.uptimeMillis() + CONNECT_TIMEOUT_MS
        )
        rescheduleDeadlineCheck(generation)
    }

    private fun completeCandidate(candidate: SuccessfulDeviceCandidate, connected: Boolean) {
        // Only the candidate that is still current may finish; the lock makes finishing and
        // removing it one step.
        val shouldPersist = synchronized(this) {
            val currentCandidate = successfulDeviceCandidate
            if (currentCandidate == null || currentCandidate.generation != candidate.generation) {
                // Leaves completeCandidate without saving when the candidate was already completed
                // or replaced.
                return
            }
            mainHandler.removeCallbacks(connectCheckTask)
            successfulDeviceCandidate = null
            // The bump makes any check still tied to this candidate's generation do nothing.
            sessionGeneration += 1
            connected
        }

        if (shouldPersist) {
            // Saved outside the lock, and only when the link ended up connected.
            LastDeviceStore.saveLastDevice(candidate.address, candidate.name)
        }
    }

    // 候选仍有效时，250ms 后再次检查连接状态
    @Synchronized
    private fun rescheduleDeadlineCheck(generation: Long) {
        // Nothing is scheduled unless the current candidate still has this generation.
        successfulDeviceCandidate?.takeIf { it.generation == generation } ?: return
        // Removing first keeps at most one pending check at a time.
        mainHandler.removeCallbacks(connectCheckTask)
        mainHandler.postDelayed(connectCheckTask, 250L)
    }

    private fun normalizeAddress(address: String?): String? {
        // Trims and upper-cases with Locale.US, so lowercase input matches cached and SDK
        // addresses. Null or empty input gives null.
        return address?.trim().takeUnless { it.isNullOrEmpty() }?.uppercase(Locale.US)
    }

    private fun resolveDeviceName(address: String, deviceName: String?): String {
        val sanitizedName = deviceName?.trim().orEmpty()
        // The "Unknown Device" label, in any case, is treated as having no name.
        if (sanitizedName.isNotEmpty() && !sanitizedName.equals("Unknown Device", true)) {
            return sanitizedName
        }

        val lastDevice = LastDeviceStore.loadLastDevice()
        if (lastDevice != null && lastDevice.address.equals(address, true)) {
            // The saved name is used only when it belongs to this same address. A blank saved name
            // gives the address itself.
            return lastDevice.name?.takeIf { it.isNotBlank() } ?: address
        }

        return address
    }

    private fun resolveBluetoothDevice(address: String): BluetoothDevice? {
        return runCatching {
            // getDefaultAdapter returns null on devices without Bluetooth, and getRemoteDevice
            // throws for a malformed address. Both cases give null here.
            BluetoothAdapter.getDefaultAdapter()?.getRemoteDevice(address)
        }.getOrNull()
    }

}

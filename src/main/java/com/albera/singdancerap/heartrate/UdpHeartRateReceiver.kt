/*
 * Listens on a UDP port for JSON heart-rate packets, checks each one, and passes accepted values
 * to a callback while tracking whether data is still arriving. start() closes any earlier socket,
 * opens a new one, records a local IPv4 address, and launches two IO coroutines. One is a blocking
 * receive loop, and the other is a once-a-second timeout checker. Both share lastReceivedTime and
 * the connection state flow. stop() cancels both coroutines, closes the socket and resets that
 * shared state, and start() calls it first, so calling start() again restarts cleanly.
 */
package com.albera.singdancerap.heartrate

import android.os.SystemClock
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.NetworkInterface
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * UDP心率数据接收器
 * 监听UDP端口接收心率数据
 */
class UdpHeartRateReceiver(private val port: Int = 9999) {
    
    companion object {
        private const val TAG = "UdpHeartRateReceiver"
        /**
         * Used for two checks: how long data may be silent before the state goes to DISCONNECTED,
         * and how old a packet's own timestamp may be.
         */
        private const val TIMEOUT_MS = 5000L  // 5秒超时
        /**
         * A datagram longer than this is cut off at this size, so its JSON would then fail to
         * parse.
         */
        private const val BUFFER_SIZE = 1024
    }
    
    // 心率数据类
    data class HeartRateData(
        val type: String,
        val value: Int,
        val timestamp: Long,
        val device_id: String,
        val device_type: String
    )
    
    // 连接状态
    enum class ConnectionState {
        DISCONNECTED,  // 未连接
        CONNECTED      // 已连接
    }
    
    private val gson = Gson()
    private var socket: DatagramSocket? = null
    /**
     * This is a SystemClock.elapsedRealtime() value. Zero means no valid packet has arrived since
     * the last start or stop, and the timeout check skips that case.
     */
    private var lastReceivedTime = 0L
    private var receiveJob: Job? = null
    private var timeoutJob: Job? = null
    
    // 状态流
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState
    
    private val _localIpAddress = MutableStateFlow<String?>(null)
    val localIpAddress: StateFlow<String?> = _localIpAddress
    
    // 回调
    var onHeartRateReceived: ((Int) -> Unit)? = null
    
    /**
     * 获取本机IP地址
     */
    private fun fetchLocalIpAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    // Returns the first non-loopback address whose text has no colon, which is an
                    // IPv4 address. Interface enumeration order decides which one wins.
                    if (!address.isLoopbackAddress && address.hostAddress?.contains(':') == false) {
                        // 找到IPv4地址
                        return address.hostAddress ?: ""
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取IP地址失败", e)
        }
        // Also returned when the enumeration throws.
        return "Unknown"
    }
    
    /**
     * 检查连接超时（5秒未收到数据则断开）
     */
    private suspend fun checkTimeout() {
        while (coroutineContext.isActive) {
            delay(1000)  // 每秒检查一次
            
            if (_connectionState.value == ConnectionState.CONNECTED) {
                val timeSinceLastData = SystemClock.elapsedRealtime() - lastReceivedTime
                // Example: the last packet came at 10000 ms and now is 15500 ms, so 5500 > 5000
                // and the state disconnects. With one-second polling, the switch happens 5 to
                // about 6 seconds after the last valid packet.
                if (lastReceivedTime > 0 && timeSinceLastData > TIMEOUT_MS) {
                    _connectionState.value = ConnectionState.DISCONNECTED
                    Log.d(TAG, "UDP连接超时，已断开")
                }
            }
        }
    }
    
    /**
     * 解析接收到的心率数据
     * 校验数据类型、时间戳和心率范围
     */
    internal fun parseHeartRateData(jsonData: String, nowMillis: Long = System.currentTimeMillis()): HeartRateData? {
        return try {
            // Gson returns null for empty input, which the next check turns into a null result.
            val data = gson.fromJson(jsonData, HeartRateData::class.java)

            // 验证必要字段
            if (data == null) return null

            // 验证type字段
            if (data.type != "heart_rate") {
                Log.w(TAG, "未知数据类型: ${data.type}")
                return null
            }

            // 验证时间戳（在5秒内的数据才接受）
            val timeDiff = nowMillis - data.timestamp
            // Compares the sender's wall-clock millis with ours. For example, now=1000000 and
            // timestamp=996500 give 3500, which is accepted. Timestamps in the future, or more
            // than 5 seconds old, are rejected.
            if (timeDiff < 0 || timeDiff > TIMEOUT_MS) {
                Log.w(TAG, "数据时间戳无效，时间差: ${timeDiff}ms")
                return null
            }

            // 验证心率范围（40-220）
            if (data.value !in 40..220) {
                Log.w(TAG, "心率值超出范围: ${data.value}")
                return null
            }

            Log.d(TAG, "解析心率数据: ${data.value} bpm, 设备: ${data.device_type}")
            data

        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "JSON解析失败", e)
            null
        } catch (e: Exception) {
            Log.e(TAG, "解析心率数据失败", e)
            null
        }
    }
    
    /**
     * 接收UDP数据包
     */
    private suspend fun receiveData() {
        // The buffer and packet are reused on every loop. Each receive shrinks packet.length to
        // that datagram's size, which is why the length is reset before the next receive.
        val buffer = ByteArray(BUFFER_SIZE)
        val packet = DatagramPacket(buffer, buffer.size)

        while (coroutineContext.isActive) {
            try {
                // 重置数据包长度
                packet.length = buffer.size

                // 阻塞等待接收数据
                socket?.receive(packet)

                // 解析接收到的数据
                val jsonData = String(packet.data, 0, packet.length, Charsets.UTF_8)
                Log.d(TAG, "接收到UDP数据: $jsonData")

                val heartRateData = parseHeartRateData(jsonData)

                // Rejected packets neither refresh lastReceivedTime nor mark the state connected,
                // so a stream of invalid data still times out. The callback runs on this
                // IO-dispatcher thread.
                if (heartRateData != null) {
                    // 更新最后接收时间
                    lastReceivedTime = SystemClock.elapsedRealtime()

                    // 更新连接状态
                    if (_connectionState.value != ConnectionState.CONNECTED) {
                        _connectionState.value = ConnectionState.CONNECTED
                        Log.d(TAG, "UDP已连接")
                    }

                    // 回调心率数据
                    onHeartRateReceived?.invoke(heartRateData.value)
                }

            } catch (e: Exception) {
                // stop() cancels this job and then closes the socket, which makes the blocked
                // receive throw. Because the job is already inactive, that expected exception is
                // not logged.
                if (coroutineContext.isActive) {
                    Log.e(TAG, "接收UDP数据失败", e)
                }
            }
        }
    }
    
    /**
     * 启动服务器
     */
    fun start() {
        // 如果已经启动，先停止
        stop()
        
        // If the port cannot be bound, the error is logged, no coroutines start, and the state
        // stays DISCONNECTED.
        try {
            // 创建UDP Socket
            socket = DatagramSocket(port)
            
            // 获取IP地址
            _localIpAddress.value = fetchLocalIpAddress()
            
            Log.d(TAG, "UDP服务器启动，端口: $port, IP: ${_localIpAddress.value}")
            
            // 启动接收数据的协程
            receiveJob = CoroutineScope(Dispatchers.IO).launch {
                receiveData()
            }
            
            // 启动超时检查协程
            timeoutJob = CoroutineScope(Dispatchers.IO).launch {
                checkTimeout()
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "UDP服务器启动失败", e)
        }
    }
    
    /**
     * 停止服务器
     */
    fun stop() {
        // Cancelling alone does not unblock socket.receive; closing the socket below does.
        // Cancelling first keeps the close-induced exception from being logged.
        receiveJob?.cancel()
        timeoutJob?.cancel()
        socket?.close()
        socket = null
        // Resetting to zero means a later start() begins with no stale timestamp for the timeout
        // check.
        lastReceivedTime = 0L
        _connectionState.value = ConnectionState.DISCONNECTED
        Log.d(TAG, "UDP服务器已停止")
    }
}

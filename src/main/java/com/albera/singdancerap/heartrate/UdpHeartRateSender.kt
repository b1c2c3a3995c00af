/*
 * Sends heart-rate readings as UTF-8 JSON datagrams over UDP to the IP given to setTargetIp and
 * the port passed to the constructor. Callers set the target, feed readings through
 * updateHeartRate, then call startSending, which opens a socket and launches an IO coroutine that
 * sends the latest reading at each interval. stopSending or release cancels that loop and closes
 * its socket. sendOnce sends one packet on its own short-lived socket, and it also replaces the
 * reading the loop sends next. sendingState reports whether the loop is running.
 */
package com.albera.singdancerap.heartrate

import android.util.Log
import com.google.gson.Gson
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * UDP心率数据发送器
 * 用于定时发送当前心率数据到指定的IP和端口
 * 
 * 数据格式 (JSON):
 * {
 *   "type": "heart_rate",
 *   "value": 75,
 *   "timestamp": 1234567890,
 *   "device_id": "android_sender",
 *   "device_type": "Android Phone"
 * }
 */
class UdpHeartRateSender(private val port: Int = 9999) {
    
    companion object {
        private const val TAG = "UdpHeartRateSender"
    }
    
    /**
     * Used only by the periodic loop. It is created in startSending and closed and nulled in
     * stopSending, after which the loop's safe-call send does nothing.
     */
    private var socket: DatagramSocket? = null
    private var sendJob: Job? = null
    private val gson = Gson()
    
    // 发送状态
    private val _sendingState = MutableStateFlow(SendingState.STOPPED)
    /**
     * Read-only view of _sendingState. It becomes SENDING only after a socket has opened, and
     * returns to STOPPED on stopSending or on a failed start.
     */
    val sendingState: StateFlow<SendingState> = _sendingState
    
    // 当前心率
    private var currentHeartRate: Int = 0
    
    // 目标地址
    private var targetIp: String = ""
    
    /**
     * 数据类，用于封装发送的数据
     */
    data class HeartRateData(
        val type: String = "heart_rate",
        val value: Int,
        val timestamp: Long,
        val device_id: String,
        val device_type: String
    )
    
    enum class SendingState {
        STOPPED,    // 已停止
        SENDING     // 发送中
    }
    
    // 设备标识
    var deviceId: String = "android_sender"
    var deviceType: String = "Android Phone"
    
    /**
     * 设置目标IP地址
     */
    fun setTargetIp(ip: String) {
        targetIp = ip
        Log.d(TAG, "目标IP设置为: $ip")
    }
    
    /**
     * 更新当前心率
     *
     * @param heartRate 当前心率值
     */
    fun updateHeartRate(heartRate: Int) {
        // The loop reads this field at each tick, so a new value goes out at the next interval,
        // not at once.
        currentHeartRate = heartRate
    }
    
    /**
     * 开始发送心率数据
     *
     * @param intervalMs 发送间隔(毫秒)，默认1000ms
     */
    fun startSending(intervalMs: Long = 1000) {
        // Without a target the call returns and leaves any running loop and sendingState
        // untouched.
        if (targetIp.isEmpty()) {
            Log.e(TAG, "目标IP未设置")
            return
        }
        
        // Cancels any earlier loop and closes its socket first, so two loops never share the
        // socket field.
        stopSending() // 停止之前的发送
        
        try {
            socket = DatagramSocket()
            _sendingState.value = SendingState.SENDING
            
            // 定时发送任务
            sendJob = CoroutineScope(Dispatchers.IO).launch {
                Log.d(TAG, "开始发送心率数据到 $targetIp:$port")
                
                // delay is cancellable, so cancelling sendJob ends the loop at its wait. An
                // exception from one send is logged, and the loop keeps going.
                while (isActive) {
                    try {
                        sendHeartRateData()
                    } catch (e: Exception) {
                        Log.e(TAG, "发送心率数据失败", e)
                    }
                    
                    // The wait starts after each send, so with intervalMs 1000 packets are spaced
                    // by 1000 ms plus the time one send takes.
                    delay(intervalMs)
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "启动发送失败", e)
            _sendingState.value = SendingState.STOPPED
        }
    }
    
    /**
     * 发送单次心率数据
     */
    fun sendOnce(heartRate: Int) {
        // This also becomes the value the periodic loop sends at its next tick.
        currentHeartRate = heartRate
        
        // Runs on its own socket, apart from startSending, and does not apply the positive-value
        // check that the loop uses.
        CoroutineScope(Dispatchers.IO).launch {
            var socket: DatagramSocket? = null
            try {
                socket = DatagramSocket()
                
                val data = HeartRateData(
                    value = heartRate,
                    timestamp = System.currentTimeMillis(),
                    device_id = deviceId,
                    device_type = deviceType
                )
                
                val json = gson.toJson(data)
                val jsonBytes = json.toByteArray(Charsets.UTF_8)
                
                val address = InetAddress.getByName(targetIp)
                val packet = DatagramPacket(jsonBytes, jsonBytes.size, address, port)
                
                socket.send(packet)
                socket.close()
                
                Log.d(TAG, "单次发送心率: $heartRate bpm -> $targetIp:$port")
                
            } catch (e: Exception) {
                Log.e(TAG, "单次发送失败", e)
            } finally {
                socket?.close()
            }
        }
    }
    
    /**
     * 停止发送
     */
    fun stopSending() {
        // This works when nothing is running: each nullable step does nothing, and the state is
        // set to STOPPED either way.
        sendJob?.cancel()
        
        socket?.close()
        
        socket = null
        _sendingState.value = SendingState.STOPPED
        Log.d(TAG, "已停止发送")
    }
    
    /**
     * 发送心率数据
     */
    private fun sendHeartRateData() {
        val heartRate = currentHeartRate
        // A value of 0 or below skips this tick with a warning; 0 is the value before any update.
        // The loop tries again after the interval.
        if (heartRate <= 0) {
            Log.w(TAG, "无有效心率数据")
            return
        }
        
        val data = HeartRateData(
            value = heartRate,
            timestamp = System.currentTimeMillis(),
            device_id = deviceId,
            device_type = deviceType
        )
        
        // By default Gson uses the field names as declared, so the packet carries type, value,
        // timestamp, device_id and device_type.
        val json = gson.toJson(data)
        val jsonBytes = json.toByteArray(Charsets.UTF_8)
        
        try {
            // The host is resolved again at every tick, so a call to setTargetIp takes effect at
            // the next send.
            val address = InetAddress.getByName(targetIp)
            val packet = DatagramPacket(jsonBytes, jsonBytes.size, address, port)
            socket?.send(packet)
            
            Log.d(TAG, "发送心率: ${data.value} bpm -> $targetIp:$port")
            
        } catch (e: Exception) {
            Log.e(TAG, "发送数据包失败", e)
        }
    }
    
    /**
     * 释放资源
     */
    fun release() {
        // Only stops the loop. A later startSending opens a new socket and can run again.
        stopSending()
    }
}

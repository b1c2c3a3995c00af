/*
 * Finds peers on the local network over UDP broadcast and answers such searches, exchanging
 * Gson-encoded DiscoveryPacket JSON whose type field tells a request from a reply. discover
 * broadcasts one request to discoveryPort and collects valid replies into the discoveredDevices
 * StateFlow until its timeout runs out. startResponder binds discoveryPort and answers every
 * request with this device's id, name and heartRatePort. Both loops run as coroutines in one IO
 * scope: discoveryJob belongs to discover and stopDiscovery, while responderJob and
 * responderSocket belong to startResponder and stopResponder, and release calls both stop methods.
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
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class KaraokeDeviceDiscovery(
    private val discoveryPort: Int = DEFAULT_DISCOVERY_PORT,
    private val heartRatePort: Int = DEFAULT_HEART_RATE_PORT
) {
    companion object {
        const val DEFAULT_DISCOVERY_PORT = 9998
        const val DEFAULT_HEART_RATE_PORT = 9999
        /**
         * Packets whose type matches neither of these strings are ignored by both loops.
         */
        private const val DISCOVERY_REQUEST = "kg_heart_rate_discovery"
        private const val DISCOVERY_RESPONSE = "kg_heart_rate_device"
        /**
         * A datagram longer than this is cut off by receive, so its JSON fails to parse and the
         * packet is dropped.
         */
        private const val BUFFER_SIZE = 1024
        private const val TAG = "KaraokeDeviceDiscovery"
    }

    data class KaraokeDevice(
        val deviceId: String,
        val deviceName: String,
        val ipAddress: String,
        val heartRatePort: Int,
        val lastSeenMillis: Long
    )

    private val gson = Gson()
    /**
     * With a SupervisorJob, a failure in the scan coroutine does not cancel the responder
     * coroutine, and the reverse also holds.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var discoveryJob: Job? = null
    private var responderJob: Job? = null
    private var responderSocket: DatagramSocket? = null

    private val _discoveredDevices = MutableStateFlow<List<KaraokeDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<KaraokeDevice>> = _discoveredDevices

    /**
     * Perform one-shot discovery scan. Broadcasts one request and collects responses for timeoutMs.
     * Clears _discoveredDevices before scanning. Caller observes the discoveredDevices StateFlow for results.
     */
    fun discover(timeoutMs: Long = 3000) {
        // Any earlier scan is cancelled and the list is cleared, so the results come from this
        // scan only.
        discoveryJob?.cancel()
        _discoveredDevices.value = emptyList()

        discoveryJob = scope.launch {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                // Because of this timeout, receive throws about every 500 ms when nothing arrives,
                // so the while condition keeps getting checked; a silent 3000 ms scan makes about
                // six passes.
                socket.soTimeout = 500

                val req = gson.toJson(DiscoveryPacket(type = DISCOVERY_REQUEST))
                val requestData = req.toByteArray(Charsets.UTF_8)

                val broadcastAddr = InetAddress.getByName("255.255.255.255")
                try {
                    socket.send(DatagramPacket(requestData, requestData.size, broadcastAddr, discoveryPort))
                } catch (e: Exception) {
                    Log.e(TAG, "Discovery request failed", e)
                    // This leaves the use block, which closes the socket and ends the scan without
                    // listening for replies.
                    return@use
                }

                val startTime = System.currentTimeMillis()
                val buffer = ByteArray(BUFFER_SIZE)
                val responsePacket = DatagramPacket(buffer, BUFFER_SIZE)

                while (System.currentTimeMillis() - startTime < timeoutMs) {
                    try {
                        // receive shrinks the packet length to the size of the last datagram, so
                        // the length is reset here; otherwise a short reply would cap the size of
                        // every later one.
                        responsePacket.length = buffer.size
                        socket.receive(responsePacket)

                        val json = String(responsePacket.data, 0, responsePacket.length, Charsets.UTF_8)
                        // Malformed JSON becomes null and fails the type check below.
                        val info = runCatching { gson.fromJson(json, DiscoveryPacket::class.java) }.getOrNull()

                        if (info?.type == DISCOVERY_RESPONSE) {
                            val deviceId = info.device_id
                            val deviceName = info.device_name
                            val port = info.heart_rate_port
                            // Gson can leave fields null when they are missing from the JSON, so a
                            // reply is kept only if all three fields are present.
                            if (deviceId != null && deviceName != null && port != null) {
                                addOrUpdateDevice(
                                    KaraokeDevice(
                                        deviceId = deviceId,
                                        deviceName = deviceName,
                                        ipAddress = responsePacket.address.hostAddress ?: "",
                                        heartRatePort = port,
                                        lastSeenMillis = System.currentTimeMillis()
                                    )
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // Timeouts, I/O errors and handler failures all end up here; delay is a
                        // suspension point, so cancellation from stopDiscovery takes effect at
                        // this line.
                        delay(50)
                    }
                }
            }
        }
    }

    /**
     * Cancels the discovery coroutine. Safe to call multiple times.
     */
    fun stopDiscovery() {
        discoveryJob?.cancel()
        discoveryJob = null
    }

    /**
     * Starts listening on discoveryPort for discovery requests.
     * When a request arrives, sends a response JSON back to the sender's IP:port via UDP.
     * Runs as a coroutine on Dispatchers.IO.
     */
    fun startResponder(deviceId: String, deviceName: String) {
        // The old socket is closed first so that discoveryPort is free before it is bound again.
        stopResponder()

        // The socket is created outside the coroutine, so a bind failure is thrown straight to the
        // caller of startResponder.
        val socket = DatagramSocket(discoveryPort)
        socket.broadcast = true
        responderSocket = socket

        responderJob = scope.launch {
            val buffer = ByteArray(BUFFER_SIZE)
            val requestPacket = DatagramPacket(buffer, BUFFER_SIZE)

            while (isActive) {
                try {
                    requestPacket.length = BUFFER_SIZE
                    // There is no receive timeout, so this blocks until a packet arrives or
                    // stopResponder closes the socket, which makes receive throw.
                    responderSocket?.receive(requestPacket)

                    val json = String(requestPacket.data, 0, requestPacket.length, Charsets.UTF_8)
                    val info = runCatching { gson.fromJson(json, DiscoveryPacket::class.java) }.getOrNull()

                    if (info?.type == DISCOVERY_REQUEST) {
                        // Send response
                        respondToDiscovery(
                            senderAddress = requestPacket.address,
                            senderPort = requestPacket.port,
                            deviceId = deviceId,
                            deviceName = deviceName
                        )
                    }
                } catch (e: Exception) {
                    // After cancellation isActive is false, so the exception caused by closing the
                    // socket is not logged.
                    if (isActive) {
                        // Only log if still active (normal shutdown triggers exceptions)
                        Log.e(TAG, "Discovery responder failed", e)
                    }
                }
            }
        }
    }

    /**
     * Stops the discovery responder coroutine and closes the UDP socket.
     */
    fun stopResponder() {
        responderJob?.cancel()
        responderJob = null

        // Closing after cancelling frees the responder loop from its blocked receive.
        responderSocket?.close()
        responderSocket = null
    }

    /**
     * Cancels both discovery and responder coroutines and closes the responder socket.
     * Call when completely done.
     */
    fun release() {
        stopDiscovery()
        stopResponder()
    }

    // ---- Private helpers ----

    private fun addOrUpdateDevice(device: KaraokeDevice) {
        val currentList = _discoveredDevices.value.toMutableList()
        // Entries are matched by deviceId, so a repeated reply replaces the old entry with its new
        // address, port and timestamp.
        val idx = currentList.indexOfFirst { it.deviceId == device.deviceId }
        if (idx >= 0) {
            currentList[idx] = device
        } else {
            currentList.add(device)
        }
        // A new sorted list is assigned, which makes the StateFlow emit it; the device seen most
        // recently comes first.
        _discoveredDevices.value = currentList.sortedByDescending { it.lastSeenMillis }
    }

    /**
     * The reply goes to the sender's source address and port, meaning the scanner's own socket in
     * discover and not discoveryPort.
     */
    private fun respondToDiscovery(senderAddress: InetAddress, senderPort: Int, deviceId: String, deviceName: String) {
        val response = DiscoveryPacket(
            type = DISCOVERY_RESPONSE,
            device_id = deviceId,
            device_name = deviceName,
            heart_rate_port = heartRatePort
        )

        val responseData = gson.toJson(response).toByteArray(Charsets.UTF_8)
        // If stopResponder has already set the socket to null, no reply is sent.
        responderSocket?.send(DatagramPacket(responseData, responseData.size, senderAddress, senderPort))
    }

    // ---- JSON data classes ----

    data class DiscoveryPacket(
        val type: String,
        val device_id: String? = null,
        val device_name: String? = null,
        val heart_rate_port: Int? = null,
        val timestamp: Long = System.currentTimeMillis()
    )
}

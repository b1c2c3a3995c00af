/*
 * Decides whether a scanned Bluetooth LE device is likely a heart-rate source. It checks the
 * supplied service UUID list first, then walks the raw advertisement bytes for 16-bit or 128-bit
 * heart-rate service entries. Only when both fail does it fall back to matching the device name
 * against keywords. debugServiceSummary reports the same inputs as one log string.
 */
package com.albera.singdancerap.heartrate

import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid
import java.util.UUID

internal object HeartRateBleAdvertisementMatcher {
    private const val UNKNOWN_DEVICE_NAME = "Unknown Device"
    private const val UUID_16_HEART_RATE_SERVICE = 0x180D

    private val CANDIDATE_NAME_KEYWORDS = listOf(
        "heart",
        "hr",
        "band",
        "watch",
        "huawei",
        "honor",
        "mi",
        "amazfit",
        "polar",
        "garmin",
        "手环",
        "手表"
    )

    fun isHeartRateCandidate(
        device: BluetoothDevice,
        serviceUuids: List<ParcelUuid>? = null,
        scanRecord: ByteArray? = null,
    ): Boolean {
        if (containsHeartRateService(serviceUuids) || containsHeartRateService(scanRecord)) {
            return true
        }

        // Lowercasing makes the keyword match case-insensitive, and matching is by substring: "Mi
        // Smart Band" matches both "mi" and "band".
        val name = safeDeviceName(device)?.lowercase() ?: return false
        // A name equal to the placeholder is treated like having no name.
        if (name.equals(UNKNOWN_DEVICE_NAME, ignoreCase = true)) return false
        return CANDIDATE_NAME_KEYWORDS.any(name::contains)
    }

    fun debugServiceSummary(serviceUuids: List<ParcelUuid>?, scanRecord: ByteArray?): String {
        val uuids = serviceUuids?.joinToString("|") { it.uuid.toString() } ?: "null"
        return "uuids=$uuids,recordLen=${scanRecord?.size ?: 0},recordHr=${containsHeartRateService(scanRecord)}"
    }

    private fun containsHeartRateService(serviceUuids: List<ParcelUuid>?): Boolean {
        return serviceUuids?.any { it.uuid == BleHeartRateReceiver.HEART_RATE_SERVICE_UUID } == true
    }

    private fun containsHeartRateService(scanRecord: ByteArray?): Boolean {
        if (scanRecord == null) return false

        var index = 0
        while (index < scanRecord.size) {
            // Each advertisement field starts with a length byte that counts the type byte plus
            // the data. A zero length marks padding and ends the scan. For example, bytes 03 03 0D
            // 18 give length 3, type 0x03 and data 0D 18, which reads as 0x180D.
            val fieldLength = scanRecord[index].toInt() and 0xFF
            if (fieldLength == 0 || index + 1 >= scanRecord.size) break

            val fieldType = scanRecord[index + 1].toInt() and 0xFF
            val fieldDataStart = index + 2
            // The end index is exclusive. A field that runs past the array stops the scan instead
            // of reading out of bounds.
            val fieldDataEnd = index + 1 + fieldLength
            if (fieldDataEnd > scanRecord.size) break

            when (fieldType) {
                // AD types 0x02 and 0x03 list 16-bit service UUIDs, each stored little-endian, so
                // the low byte comes first.
                0x02, 0x03 -> {
                    var dataIndex = fieldDataStart
                    while (dataIndex + 1 < fieldDataEnd) {
                        val uuid = (scanRecord[dataIndex].toInt() and 0xFF) or
                            ((scanRecord[dataIndex + 1].toInt() and 0xFF) shl 8)
                        if (uuid == UUID_16_HEART_RATE_SERVICE) return true
                        dataIndex += 2
                    }
                }
                // AD types 0x06 and 0x07 list 128-bit UUIDs of 16 bytes each. The loop bound skips
                // a truncated trailing entry.
                0x06, 0x07 -> {
                    var dataIndex = fieldDataStart
                    while (dataIndex + 15 < fieldDataEnd) {
                        if (parseUuid128(scanRecord, dataIndex) == BleHeartRateReceiver.HEART_RATE_SERVICE_UUID) {
                            return true
                        }
                        dataIndex += 16
                    }
                }
            }

            index = fieldDataEnd
        }

        return false
    }

    private fun parseUuid128(data: ByteArray, start: Int): UUID {
        var mostSignificantBits = 0L
        var leastSignificantBits = 0L

        // Advertised 128-bit UUIDs are little-endian, so reading bytes 15 down to 8 builds the
        // high half and bytes 7 down to 0 build the low half.
        for (i in 15 downTo 8) {
            mostSignificantBits = (mostSignificantBits shl 8) or (data[start + i].toLong() and 0xFF)
        }

        for (i in 7 downTo 0) {
            leastSignificantBits = (leastSignificantBits shl 8) or (data[start + i].toLong() and 0xFF)
        }

        return UUID(mostSignificantBits, leastSignificantBits)
    }

    private fun safeDeviceName(device: BluetoothDevice): String? {
        return try {
            device.name?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: SecurityException) {
            null
        }
    }
}

/*
 * Persists and restores the last used heart-rate device address and name through PreferenceStore.
 * Addresses are trimmed and upper-cased both before saving and on load. A blank or placeholder
 * name falls back to the address, so a restored device always has a usable name.
 */
package cn.calnovo.karaoke.box.singdancerap

import cn.calnovo.karaoke.box.storage.PreferenceStore
import cn.calnovo.karaoke.box.consts.Preference
import java.util.Locale

object LastDeviceStore {

    @JvmStatic
    fun saveLastDevice(address: String, name: String?) {
        // A blank address saves nothing, which leaves any previously stored device in place.
        normalizeAddress(address)?.let { normalizedAddress ->
            PreferenceStore.getInstance().putString(Preference.HEART_RATE_LAST_DEVICE_ADDRESS, normalizedAddress)
            PreferenceStore.getInstance().putString(Preference.HEART_RATE_LAST_DEVICE_NAME, resolveDeviceName(name, normalizedAddress))
        }
    }

    @JvmStatic
    fun loadLastDevice(): HeartRateDevice? {
        val normalizedAddress = normalizeAddress(
            PreferenceStore.getInstance().getString(Preference.HEART_RATE_LAST_DEVICE_ADDRESS, "")
        ) ?: return null
        // A restored device is always BLE with rssi 0 and an id equal to its address, because only
        // the address and name are stored.
        return HeartRateDevice(
            id = normalizedAddress,
            name = resolveDeviceName(
                PreferenceStore.getInstance().getString(Preference.HEART_RATE_LAST_DEVICE_NAME, ""),
                normalizedAddress
            ),
            address = normalizedAddress,
            rssi = 0,
            source = HeartRateDataSource.BLE
        )
    }

    private fun normalizeAddress(address: String?): String? {
        return address?.trim()?.takeIf { it.isNotEmpty() }?.uppercase(Locale.US)
    }

    private fun resolveDeviceName(name: String?, address: String): String {
        // Example: a name of "unknown device" or only spaces resolves to the normalized address.
        return name?.trim()?.takeIf { it.isNotEmpty() && !it.equals("Unknown Device", ignoreCase = true) }
            ?: address
    }
}

/*
 * Checks an SDK level, which defaults to the running device's, against API 18 for GATT and API 21
 * for the modern scanner.
 */
package com.albera.singdancerap.heartrate

import android.os.Build

internal object BleApiSupport {
    fun supportsGatt(sdkVersion: Int = Build.VERSION.SDK_INT): Boolean {
        return sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2
    }

    fun supportsModernScanner(sdkVersion: Int = Build.VERSION.SDK_INT): Boolean {
        return sdkVersion >= Build.VERSION_CODES.LOLLIPOP
    }
}

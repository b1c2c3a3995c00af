/*
 * Chooses a scan controller. Below API 21 it returns LegacyBleScanController. Otherwise it creates
 * ModernBleScanController by class name through reflection, with the legacy controller as the
 * fallback.
 */
package com.albera.singdancerap.heartrate

import android.os.Handler

internal object BleScanControllerFactory {
    private const val MODERN_CONTROLLER_CLASS =
        "com.albera.singdancerap.heartrate.ModernBleScanController"

    fun create(
        receiver: BleHeartRateReceiver,
        scanWorkerHandler: Handler
    ): BleScanController {
        if (!BleApiSupport.supportsModernScanner()) {
            return LegacyBleScanController(receiver)
        }

        return try {
            val implementationClass = Class.forName(MODERN_CONTROLLER_CLASS)
            val constructor = implementationClass.getDeclaredConstructor(
                BleHeartRateReceiver::class.java,
                Handler::class.java
            )
            constructor.isAccessible = true
            constructor.newInstance(receiver, scanWorkerHandler) as BleScanController
        } catch (e: Throwable) {
            LegacyBleScanController(receiver)
        }
    }
}

/*
 * Chooses the heart-rate delegate. Below API 18 it returns UnsupportedBleHeartRateDelegate.
 * Otherwise it creates Api18BleHeartRateDelegate by class name through reflection. If anything in
 * that lookup fails, the error is reported to the receiver and the unsupported delegate is
 * returned instead.
 */
package com.albera.singdancerap.heartrate

import android.content.Context
import android.os.Handler

/**
 * 通过实现类路径创建平台专用委托实现
 */
internal object BleHeartRateDelegateFactory {
    /**
     * Must match the delegate's package and class name exactly. If they differ, Class.forName
     * fails and every device gets the unsupported delegate.
     */
    private const val API18_DELEGATE_CLASS =
        "com.albera.singdancerap.heartrate.Api18BleHeartRateDelegate"

    fun create(
        context: Context,
        receiver: BleHeartRateReceiver,
        scanWorkerHandler: Handler
    ): BleHeartRateDelegate {
        if (!BleApiSupport.supportsGatt()) {
            return UnsupportedBleHeartRateDelegate(receiver)
        }

        return try {
            val implementationClass = Class.forName(API18_DELEGATE_CLASS)
            // These parameter types must match the delegate constructor's order: Context,
            // receiver, Handler.
            val constructor = implementationClass.getDeclaredConstructor(
                Context::class.java,
                BleHeartRateReceiver::class.java,
                Handler::class.java
            )
            // Lets newInstance reach the constructor of a class that is declared private.
            constructor.isAccessible = true
            constructor.newInstance(context, receiver, scanWorkerHandler) as BleHeartRateDelegate
        } catch (throwable: Throwable) {
            receiver.setError(
                HeartRateError(
                    code = HeartRateErrorCode.BLUETOOTH_UNAVAILABLE,
                    message = "BLE implementation is unavailable",
                    cause = throwable
                )
            )
            UnsupportedBleHeartRateDelegate(receiver)
        }
    }
}

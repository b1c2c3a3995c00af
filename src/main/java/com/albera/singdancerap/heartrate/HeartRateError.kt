/*
 * Carries a heart-rate failure's code, readable message and optional underlying exception.
 */
package com.albera.singdancerap.heartrate

data class HeartRateError(
    val code: HeartRateErrorCode,
    val message: String,
    val cause: Throwable? = null
)

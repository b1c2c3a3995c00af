/*
 * Pairs an error code and message with an optional underlying throwable.
 */
package cn.calnovo.karaoke.box.singdancerap

data class HeartRateError(
    val code: HeartRateErrorCode,
    val message: String,
    val cause: Throwable? = null
)

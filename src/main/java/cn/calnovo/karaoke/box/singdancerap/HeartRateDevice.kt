/*
 * Immutable description of a heart-rate device, with its address, signal strength and data source.
 */
package cn.calnovo.karaoke.box.singdancerap

data class HeartRateDevice(
    val id: String,
    val name: String,
    val address: String,
    val rssi: Int,
    val source: HeartRateDataSource
)

/*
 * Holds a battery's readings over a span of days, with an optional latest reading.
 */
package com.welnelor.batterymonitoring.data

data class BatteryHistory(
    val battery: String,
    val days: Int,
    val start: String,
    val end: String,
    val latest: Reading?,
    val points: List<Reading>,
    val anchor: String = "now",
)

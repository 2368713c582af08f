/*
 * Pairs a live battery with a metric's value and limit, defaulting to a non-urgent WARNING.
 */
package com.welnelor.batterymonitoring.data

data class BatteryAlert(
    val battery: LiveBattery,
    val metric: String,
    val value: Double?,
    val limit: Double?,
    val urgent: Boolean = false,
    val severity: String = "WARNING",
)

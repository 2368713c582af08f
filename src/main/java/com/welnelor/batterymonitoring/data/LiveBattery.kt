/*
 * Holds one battery's latest telemetry and assignment for display. Readings are nullable, so a
 * battery with no data can still be listed with only its identity, status and active flag.
 */
package com.welnelor.batterymonitoring.data

data class LiveBattery(
    val no: String,
    val shop: String,
    val vehicle: String,
    val status: String,
    val soc: Double?,
    val temp: Double?,
    val maxTemp: Double?,
    val diffTemp: Double?,
    val voltage: Double?,
    val diffVolt: Double?,
    val input: Double?,
    val output: Double?,
    val updated: String,
    val capacity: Double? = null,
    val soh: Double? = null,
    val failureCode: String = "",
    val current: Double? = null,
    val active: Boolean = true,
    val batteryModel: String = "",
    val capacityMah: Int? = null,
)

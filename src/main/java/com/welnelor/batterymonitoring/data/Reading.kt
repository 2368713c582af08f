package com.welnelor.batterymonitoring.data

/** A normalized reading; all measurements are optional. */
data class Reading(
    val at: String,
    val soc: Double?,
    val temp: Double?,
    val diffVoltage: Double?,
    val diffTemperature: Double?,
    val voltage: Double?,
    val capacity: Double?,
    val soh: Double?,
    val current: Double? = null,
)

/*
 * Gson maps each record from the latest endpoint into this shape; every field is nullable, so JSON
 * values that are absent come through as null.
 */
package com.welnelor.batterymonitoring.data

import com.google.gson.annotations.SerializedName

/**
 * Gson reads the JSON key batteryElectricity into soc through its SerializedName annotation.
 */
data class BatteryDto(
    val deviceId: String? = null,
    val batteryNo: String? = null,
    val shopUser: String? = null,
    val model: String? = null,
    @SerializedName("batteryElectricity") val soc: Double? = null,
    val batteryStatus: String? = null,
    val avgTemperature: Double? = null,
    val diffTemperature: Double? = null,
    val avgVoltage: Double? = null,
    val diffVoltage: Double? = null,
    val batteryTotalVoltage: Double? = null,
    val stringCreatedTime: String? = null,
)

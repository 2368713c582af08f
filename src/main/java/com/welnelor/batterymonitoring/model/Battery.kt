/*
 * Immutable record of one battery's reported readings and status; model defaults to "New" when the
 * caller omits it.
 */
package com.welnelor.batterymonitoring.model

data class Battery(
    val deviceId: String,
    val batteryNo: String,
    val shopUser: String,
    val model: String = "New",
    val soc: Int,
    val batteryStatus: BatteryStatus,
    val avgTemperature: Double,
    val diffTemperature: Double,
    val avgVoltage: Double,
    val diffVoltage: Double,
    val totalVoltage: Double,
    val updatedTime: String
)

/*
 * Alert thresholds: the four base values must be supplied, while the three critical levels have
 * defaults.
 */
package com.welnelor.batterymonitoring.data

data class AlertRules(
    val soc: Double,
    val temp: Double,
    val diffVoltage: Double,
    val diffTemperature: Double,
    val socCritical: Double = 15.0,
    val tempCritical: Double = 54.9,
    val diffVoltageCritical: Double = 0.199,
)

/*
 * Holds one chart point: a Long time and an optional value.
 */
package com.welnelor.batterymonitoring.data

data class ChartSample(
    val time: Long,
    val value: Double?,
)

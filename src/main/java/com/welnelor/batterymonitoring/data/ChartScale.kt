package com.welnelor.batterymonitoring.data

import kotlin.math.abs

data class ChartScale(val min: Double, val max: Double) {
    // A flat range gets some padding so the chart still has height.
    private val padding = if (min == max) maxOf(1.0, abs(min) * 0.05) else 0.0
    val bottom = min - padding
    val top = max + padding
    /**
     * Top maps to 0 and bottom to 1. With min = max = 10, the range is 9..11 and yFraction(10) =
     * 0.5.
     */
    fun yFraction(value: Double) = (top - value) / (top - bottom)
}

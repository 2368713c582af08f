/*
 * Maps times onto a window's span, which is never shorter than 1.
 */
package com.welnelor.batterymonitoring.data

data class ChartWindow(val start: Double, val end: Double) {
    val duration = (end - start).coerceAtLeast(1.0)

    fun fraction(time: Long) = (time - start) / duration
}

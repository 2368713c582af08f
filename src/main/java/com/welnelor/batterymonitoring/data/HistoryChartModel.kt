/*
 * Turns battery history readings into time-sorted chart samples and supplies the window, scale,
 * tap and line-joining math the chart draws with. chartSamples feeds chartBounds, which gives the
 * full range. transformChartWindow zooms and pans a window inside that range. visibleChartSamples
 * and chartScale then cut and size what is shown, and nearestChartSample and chartConnects serve
 * taps and line segments.
 */
package com.welnelor.batterymonitoring.data

import kotlin.math.abs

internal fun BatteryHistory.chartSamples(metric: String): List<ChartSample> = points.mapNotNull { reading ->
    val time = sourceMillis(reading.at) ?: return@mapNotNull null
    // Any metric name not listed, including a misspelled one, falls back to voltage.
    val value = when (metric) {
        "SOC" -> reading.soc
        "TEMP" -> reading.temp
        "DIFFTEMP" -> reading.diffTemperature
        "DIFFVOLT" -> reading.diffVoltage
        "CURRENT" -> reading.current
        else -> reading.voltage
    }
    // A non-finite value becomes null, so the sample keeps its time but draws as a gap; readings
    // whose time sourceMillis can't give are dropped.
    ChartSample(time, value?.takeIf { it.isFinite() })
}.sortedBy { it.time }

internal fun chartBounds(samples: List<ChartSample>, start: Long?, end: Long?): ChartWindow {
    val chartStart = start ?: samples.firstOrNull()?.time ?: 0L
    val chartEnd = end ?: samples.lastOrNull()?.time ?: chartStart + 1
    // The end is kept at least 1 ms after the start, so an empty list gives 0..1 and the duration
    // is never zero.
    return ChartWindow(chartStart.toDouble(), chartEnd.coerceAtLeast(chartStart + 1).toDouble())
}

internal fun transformChartWindow(
    bounds: ChartWindow,
    current: ChartWindow,
    zoom: Double,
    focus: Double = 0.5,
    panFraction: Double = 0.0
): ChartWindow {
    val fullDuration = bounds.duration
    val minimumDuration = minOf(fullDuration, 60_000.0)
    // Zoom is clamped to 0.1..10, and the duration stays between one minute (or the full span if
    // shorter) and the full span. For example, a 600 s window zoomed 2x at focus 0.5 becomes 300 s
    // around the same centre.
    val duration = (current.duration / zoom.coerceIn(0.1, 10.0))
        .coerceIn(minimumDuration, fullDuration)
    val focusRatio = focus.coerceIn(0.0, 1.0)
    val focusTime = current.start + current.duration * focusRatio
    val start = (focusTime - duration * focusRatio - current.duration * panFraction)
        .coerceIn(bounds.start, bounds.end - duration)
    return ChartWindow(start, start + duration)
}

internal fun visibleChartSamples(
    samples: List<ChartSample>,
    window: ChartWindow
): List<ChartSample> = samples.filter { it.time.toDouble() in window.start..window.end }

internal fun chartScale(samples: List<ChartSample>): ChartScale? {
    val values = samples.mapNotNull { it.value?.takeIf(Double::isFinite) }
    if (values.isEmpty()) return null
    return ChartScale(values.min(), values.max())
}

internal fun nearestChartSample(samples: List<ChartSample>, time: Double): ChartSample? =
    samples.filter { it.value?.isFinite() == true }
        .minByOrNull { abs(it.time - time) }

internal fun chartConnects(previous: ChartSample, next: ChartSample): Boolean {
    val previousValue = previous.value
    val nextValue = next.value
    // Samples join only if both values are finite and the later one comes 1 ms to 5 minutes after
    // the earlier; longer gaps and equal or reversed times break the line.
    return previousValue != null &&
        previousValue.isFinite() &&
        nextValue != null &&
        nextValue.isFinite() &&
        (next.time - previous.time) in 1..300_000L
}

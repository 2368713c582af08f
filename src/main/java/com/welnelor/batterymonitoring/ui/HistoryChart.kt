/*
 * Draws one battery-history metric as a line chart in Compose, both as a compact inline card and
 * as a full-screen view with zoom and pan. Each entry composable turns the history into samples
 * for the metric and builds the full time window from them and the history's start and end. It
 * then filters the samples to the window on screen and passes them to ChartPlot, with ChartTimes
 * and SelectedReading below. The expanded view keeps its window in state; buttons and gestures
 * change it through transformChartWindow, and each change clears the selected sample.
 */
package com.welnelor.batterymonitoring.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welnelor.batterymonitoring.data.BatteryHistory
import com.welnelor.batterymonitoring.data.ChartSample
import com.welnelor.batterymonitoring.data.ChartWindow
import com.welnelor.batterymonitoring.data.chartBounds
import com.welnelor.batterymonitoring.data.chartConnects
import com.welnelor.batterymonitoring.data.chartSamples
import com.welnelor.batterymonitoring.data.chartScale
import com.welnelor.batterymonitoring.data.nearestChartSample
import com.welnelor.batterymonitoring.data.sourceMillis
import com.welnelor.batterymonitoring.data.transformChartWindow
import com.welnelor.batterymonitoring.data.visibleChartSamples
import com.welnelor.batterymonitoring.i18n.tr
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Turns a metric code into its axis label; any code not listed here falls back to the voltage
 * label.
 */
internal fun metricLabel(metric: String) = when (metric) {
    "SOC" -> "SOC %"
    "TEMP" -> tr("Max temp °C", "อุณหภูมิสูงสุด °C")
    "CURRENT" -> tr("Current (A)", "กระแส (A)")
    "DIFFVOLT" -> "ΔV (V)"
    "DIFFTEMP" -> "ΔT (°C)"
    else -> tr("Voltage V", "แรงดัน V")
}

/**
 * ΔV gets three decimals and every other metric one, so 0.0123 prints as "0.012" for DIFFVOLT
 * while 25.06 prints as "25.1"; Locale.ROOT keeps the decimal point a dot on any device locale.
 */
private fun chartValue(value: Double, metric: String) =
    String.format(Locale.ROOT, if (metric == "DIFFVOLT") "%.3f" else "%.1f", value)

/**
 * Reads the value as epoch milliseconds, dropping any fraction, and formats it in the Asia/Bangkok
 * zone with English month names; a new formatter is built on every call.
 */
private fun chartTime(time: Double) =
    DateTimeFormatter.ofPattern("dd MMM HH:mm", Locale.ENGLISH)
        .withZone(ZoneId.of("Asia/Bangkok"))
        .format(Instant.ofEpochMilli(time.toLong()))

@Composable
fun HistoryChart(history: BatteryHistory, metric: String, onExpand: () -> Unit) {
    // The remember keys mean samples, bounds and the visible subset are recomputed only when the
    // history or metric changes, not on every recomposition.
    val samples = remember(history, metric) { history.chartSamples(metric) }
    val original = remember(history, samples) {
        chartBounds(samples, sourceMillis(history.start), sourceMillis(history.end))
    }
    val visible = remember(samples, original) { visibleChartSamples(samples, original) }
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text(metricLabel(metric), fontWeight = FontWeight.Bold)
        TextButton(onExpand, Modifier.testTag("expandChart")) {
            Icon(Icons.Default.Fullscreen, null)
        }
    }
    // Keying on history and metric clears the selection whenever a different series is shown.
    var sample by remember(history, metric) { mutableStateOf<ChartSample?>(null) }
    // The inline chart always shows the full window and passes a no-op transform with expanded
    // false, so it only supports tap-to-select.
    ChartPlot(
        visible, original, metric, sample, { sample = it }, Modifier.fillMaxWidth().height(200.dp), false,
        { _, _, _ -> },
    )
    ChartTimes(original)
    SelectedReading(sample, metric)
}

@Composable
fun ExpandedHistoryChart(history: BatteryHistory, metric: String, onClose: () -> Unit) {
    val samples = remember(history, metric) { history.chartSamples(metric) }
    val original = remember(history, samples) {
        chartBounds(samples, sourceMillis(history.start), sourceMillis(history.end))
    }
    // The system back gesture closes the full-screen chart instead of leaving the screen
    // underneath.
    BackHandler(onBack = onClose)
    Surface(Modifier.fillMaxSize().testTag("expandedChart"), color = Color.White) {
        // The window starts at the full range and resets to it when the history or metric changes.
        var window by remember(history, metric) { mutableStateOf(original) }
        var sample by remember(history, metric) { mutableStateOf<ChartSample?>(null) }
        // Zoom 2.0 zooms in, 0.5 zooms out and 1.0 only pans; focus is a 0..1 fraction of the plot
        // width, with 0.5 meaning the centre, and pan is a fraction of the width. The selection is
        // cleared so the reading text does not describe a point from the previous window.
        fun change(zoom: Double, focus: Double = .5, pan: Double = 0.0) {
            window = transformChartWindow(original, window, zoom, focus, pan)
            sample = null
        }
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClose, Modifier.testTag("closeChart")) {
                    Icon(Icons.Default.Close, null)
                }
                Column(Modifier.weight(1f)) {
                    Text(history.battery, fontWeight = FontWeight.Bold)
                    Text(metricLabel(metric), color = UiMuted)
                }
            }
            val visible = remember(samples, window) { visibleChartSamples(samples, window) }
            // The half-millisecond tolerance absorbs floating-point error in the window
            // arithmetic. The same flag enables both zoom-out and Reset, so both turn off once the
            // window covers the full range.
            val canZoomOut = window.duration < original.duration - .5
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Row(verticalAlignment = Alignment.Top) {
                    IconButton({ change(.5) },
                        Modifier.testTag("chartZoomOut"), canZoomOut) {
                        Icon(Icons.Default.ZoomOut, null)
                    }
                    // Zoom-in stays enabled while the window is wider than one minute, or than the
                    // full range if that is shorter. A 10-minute history can zoom until about a
                    // 1-minute window; a 30-second history starts with zoom-in disabled.
                    IconButton({ change(2.0) },
                        Modifier.testTag("chartZoomIn"),
                        window.duration > minOf(60000.0, original.duration) + .5) {
                        Icon(Icons.Default.ZoomIn, null)
                    }
                }
                // Shows how far the view is zoomed; a 3,600,000 ms range seen through a 900,000 ms
                // window reads "4.0×".
                Text(String.format(Locale.ROOT, "%.1f×", original.duration / window.duration),
                    Modifier.testTag("chartZoom"))
                // Reset assigns the original window directly rather than going through
                // transformChartWindow.
                TextButton({ window = original; sample = null }, Modifier.testTag("chartReset"),
                    canZoomOut) { Text("Reset") }
            }
            ChartPlot(visible, window, metric, sample, { sample = it }, Modifier.fillMaxWidth().weight(1f), true,
                ::change)
            ChartTimes(window)
            SelectedReading(sample, metric)
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                // Earlier passes a positive pan of half the width, the same sign a rightward drag
                // produces in the gesture handler. It is enabled only while the window starts
                // after the full range does, and Later mirrors this at the end.
                OutlinedButton({ change(1.0, pan = .5) },
                    Modifier.testTag("chartEarlier"), window.start > original.start + .5) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null)
                    Text(tr("Earlier", "เก่ากว่า"))
                }
                OutlinedButton({ change(1.0, pan = -.5) },
                    Modifier.testTag("chartLater"), window.end < original.end - .5) {
                    Text(tr("Later", "ใหม่กว่า"))
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
                }
            }
        }
    }
}

@Composable
private fun ChartTimes(window: ChartWindow) {
    // The 76 dp start padding equals the width of ChartPlot's value-label column, so the two times
    // line up with the plot's left and right edges.
    Row(Modifier.fillMaxWidth().padding(start = 76.dp), Arrangement.SpaceBetween) {
        Text(chartTime(window.start), color = UiMuted, style = MaterialTheme.typography.labelSmall)
        Text(chartTime(window.end), color = UiMuted, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun SelectedReading(sample: ChartSample?, metric: String) {
    // The hint shows when nothing is selected or the selected sample has no value; the time is
    // formatted in Bangkok time, hence the ICT suffix.
    val value = sample?.value
    Text(
        if (sample == null || value == null) {
            tr("Tap a point for details", "แตะจุดเพื่อดูค่า")
        } else {
            "${chartValue(value, metric)} • ${chartTime(sample.time.toDouble())} ICT"
        },
        Modifier.testTag("chartReading"),
        if (sample == null) UiMuted else UiTeal,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun ChartPlot(
    samples: List<ChartSample>,
    window: ChartWindow,
    metric: String,
    selected: ChartSample?,
    onSelect: (ChartSample?) -> Unit,
    modifier: Modifier,
    expanded: Boolean,
    onTransform: (Double, Double, Double) -> Unit,
) {
    // The scale comes from the visible samples only, so the y range fits what is on screen. A null
    // scale is treated as having nothing to plot.
    val scale = remember(samples) { chartScale(samples) }
    // The pointerInput blocks below are keyed on expanded or Unit, so they are not restarted on
    // recomposition. Reading these updated states lets them see the current window, samples and
    // callbacks instead of the values from their first run.
    val actualWindow by rememberUpdatedState(window)
    val actualSamples by rememberUpdatedState(samples)
    val actualTransform by rememberUpdatedState(onTransform)
    val actualSelect by rememberUpdatedState(onSelect)
    Row(modifier, Arrangement.Start, Alignment.Top) {
        Box(
            Modifier.width(76.dp).fillMaxHeight().padding(end = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            if (scale != null) {
                // A flat series has no range to span, so one centred label replaces the separate
                // max and min labels.
                if (scale.min == scale.max) {
                    Text("Min = Max\n${chartValue(scale.min, metric)}",
                        Modifier.align(Alignment.CenterEnd).testTag("chartConstant"),
                        color = UiMuted, style = MaterialTheme.typography.labelSmall)
                } else {
                    Text("Max ${chartValue(scale.max, metric)}",
                        Modifier.align(Alignment.TopEnd).height(24.dp)
                            .wrapContentHeight(Alignment.CenterVertically)
                            .testTag("chartMax"), color = UiMuted, style = MaterialTheme.typography.labelSmall)
                    Text("Min ${chartValue(scale.min, metric)}",
                        Modifier.align(Alignment.BottomEnd).height(24.dp)
                            .wrapContentHeight(Alignment.CenterVertically)
                            .testTag("chartMin"), color = UiMuted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // x is the sample's fraction of the window times the canvas width, and y is its scale
        // fraction times the plot height, offset by the top margin. Callers check that the value
        // and scale are non-null first. For example, a fraction of 0.25 on a 400 px canvas gives x
        // = 100.
        fun locationOf(scope: DrawScope, top: Float, height: Float, sample: ChartSample): Offset {
            val y = sample.value!!
            return Offset(
                (window.fraction(sample.time) * scope.size.width).toFloat(),
                top + (scale!!.yFraction(y) * height).toFloat(),
            )
        }
        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
            Canvas(
                Modifier.fillMaxSize()
                    .testTag(if (expanded) "expandedPlot" else "historyChart")
                    .semantics {
                        // Screen readers get the label, the count of samples that have a value,
                        // and the min and max when a scale exists.
                        val points = samples.count { it.value != null }
                        val extremes = if (scale == null) {
                            ""
                        } else {
                            ", min ${scale.min}, max ${scale.max}"
                        }
                        contentDescription = "${metricLabel(metric)}: $points readings$extremes"
                    }
                    .pointerInput(expanded) {
                        // Keying on expanded restarts detection when the mode changes. Only the
                        // expanded chart gets double-tap, which zooms 2× around the tapped x
                        // fraction with no pan.
                        detectTapGestures(
                            onDoubleTap = if (expanded) {
                                {
                                    actualTransform(2.0, (it.x / size.width).toDouble(), 0.0)
                                }
                            } else null,
                        ) { point ->
                            val fraction = (point.x / size.width).coerceIn(0f, 1f).toDouble()
                            // The tap x is clamped to the canvas and mapped into the window. In a
                            // 0..600,000 ms window, a tap at a quarter of the width asks for the
                            // sample nearest 150,000 ms.
                            val time = actualWindow.start + fraction * actualWindow.duration
                            actualSelect(nearestChartSample(actualSamples, time))
                        }
                    }
                    .then(
                        if (expanded) {
                            Modifier.pointerInput(Unit) {
                                // Each gesture event passes its incremental zoom factor, the
                                // centroid as the focus fraction and the horizontal pan as a
                                // fraction of the width; rotation and vertical pan are ignored.
                                detectTransformGestures { centroid, pan, zoom, _ ->
                                    actualTransform(zoom.toDouble(),
                                        (centroid.x / size.width).toDouble(),
                                        (pan.x / size.width).toDouble())
                                }
                            }
                        } else Modifier
                    ),
            ) {
                // A 12 dp margin above and below keeps markers from being clipped at the edges;
                // height is held at least 1 px so small canvases still map values.
                val top = 12.dp.toPx()
                val bottom = size.height - top
                val height = (size.height - top * 2).coerceAtLeast(1f)
                // Four gridlines split the plot into thirds. With a 12 px margin and a 224 px
                // canvas, height is 200 and the lines fall at 12, about 78.7, about 145.3 and 212.
                repeat(4) { index ->
                    val y = index * height / 3 + top
                    drawLine(Color(0xFFDDE6E9), Offset(0f, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
                }
                if (scale != null) {
                    // previous advances on every sample, including those without a value. A
                    // segment is drawn only when chartConnects accepts the consecutive pair, then
                    // each valued sample gets a dot.
                    var previous: ChartSample? = null
                    samples.forEach { sample ->
                        val value = sample.value
                        if (value != null) {
                            val point = locationOf(this, top, height, sample)
                            previous?.takeIf { chartConnects(it, sample) }?.let {
                                drawLine(UiTeal, locationOf(this, top, height, it),
                                    point, strokeWidth = 2.dp.toPx())
                            }
                            drawCircle(UiTeal, 2.dp.toPx(), point)
                        }
                        previous = sample
                    }
                    // The selection marker is drawn only if the sample has a value and its time
                    // lies inside the current window. It has a vertical guide across the plot and
                    // a red dot ringed in white.
                    selected?.takeIf {
                        it.value != null && it.time.toDouble() in window.start..window.end
                    }?.let { sample ->
                        val point = locationOf(this, top, height, sample)
                        drawLine(UiMuted.copy(alpha = .6f), Offset(point.x, top),
                            Offset(point.x, bottom), strokeWidth = 1.dp.toPx())
                        drawCircle(Color.White, 6.dp.toPx(), point)
                        drawCircle(UiDanger, 4.dp.toPx(), point)
                    }
                }
            }
            // With no scale, nothing is plotted, so a centred message is laid over the gridlines.
            if (scale == null) {
                Text(tr("No readings", "ไม่มีข้อมูล"), Modifier.align(Alignment.Center).testTag("emptyChart"),
                    color = UiMuted)
            }
        }
    }
}

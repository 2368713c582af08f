package com.welnelor.batterymonitoring.ui.scan

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnelor.batterymonitoring.i18n.tr

private val Teal = Color(0xFF007D70)

private val Muted = Color(0xFF63798A)

// Step indicator: a row of numbered steps joined by a line, with the current
// and finished steps highlighted.
@Composable
private fun ScanSteps(step: ScanStep) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        // Drawn first so the connector sits behind the step badges. The line ends at width/6,
        // width/2 and 5/6 width are the centres of three equal-weight columns; at 300 px wide that
        // is 50, 150 and 250. Adding a label means changing these fractions.
        Canvas(Modifier.matchParentSize()) {
            // Half of the 26.dp badge height, so with top alignment the line runs through the
            // badge centres.
            val y = 13.dp.toPx()
            // A segment turns teal once the step to its right is reached. This relies on ScanStep
            // ordinals 0..2 matching the label order.
            drawLine(
                if (step.ordinal >= 1) Teal else Color(0xFFD5E3E5),
                Offset(size.width / 6f, y),
                Offset(size.width / 2f, y),
                2.dp.toPx(),
            )
            drawLine(
                if (step.ordinal >= 2) Teal else Color(0xFFD5E3E5),
                Offset(size.width / 2f, y),
                Offset(size.width * 5 / 6f, y),
                2.dp.toPx(),
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            listOf(tr("Vehicle", "รถ"), tr("Battery", "แบต"), tr("Confirm", "ยืนยัน")).forEachIndexed { i, s ->
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = if (i <= step.ordinal) Teal else Color(0xFFE2EBEE),
                    ) {
                        Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) {
                            // Finished steps show a check mark, and the current step shows its
                            // number in white.
                            if (i < step.ordinal) Icon(Icons.Rounded.Check, null, Modifier.size(16.dp), tint = Color.White)
                            else Text("${i + 1}", color = if (i == step.ordinal) Color.White else Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(s, color = if (i <= step.ordinal) Teal else Muted, fontSize = 12.sp, fontWeight = if (i == step.ordinal) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
                }
            }
        }
    }
}

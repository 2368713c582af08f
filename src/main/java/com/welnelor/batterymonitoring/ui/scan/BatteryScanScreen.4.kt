package com.welnelor.batterymonitoring.ui.scan

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Ink = Color(0xFF102C48)
private val Teal = Color(0xFF007D70)
private val Mint = Color(0xFFE5F3EE)
private val Muted = Color(0xFF63798A)

/*
 * Shows the guide panel of the battery scan screen on a white rounded card:
 * a compact row variant and a full variant with a framed corner-marked scan
 * area and a caption.
 */
@Composable
private fun ScanGuide(
    targetIcon: ImageVector,
    label: String,
    compact: Boolean = false,
) {
    Surface(shape = RoundedCornerShape(24.dp), color = Color.White) {
        if (compact) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icons pass a null content description, so accessibility services skip them
                // and the label text carries the meaning.
                Icon(Icons.Rounded.QrCodeScanner, null, Modifier.size(44.dp), tint = Teal)
                Spacer(Modifier.width(14.dp))
                // The weight makes the text take all leftover width, which pushes the target icon
                // to the row's end.
                Column(Modifier.weight(1f)) {
                    Text(label, color = Ink, fontWeight = FontWeight.Medium)
                    Text("Barcode / QR Code", color = Muted, fontSize = 11.sp)
                }
                Icon(targetIcon, null, Modifier.size(24.dp), tint = Teal)
            }
        } else {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.size(190.dp, 140.dp), contentAlignment = Alignment.Center) {
                    Canvas(Modifier.fillMaxSize()) {
                        // Bracket arm length. On the 190x140dp box, the top arms span 5 to 27dp
                        // and 163 to 185dp, leaving a 136dp gap between them.
                        val c = 22.dp.toPx()
                        // Inset the corners by 5dp so the 3dp stroke, which is centred on the
                        // line, is not clipped at the canvas edge.
                        val i = 5.dp.toPx()
                        val r = size.width - i
                        val b = size.height - i
                        // Each corner: start x, start y, then x and y direction of its bracket arms
                        listOf(
                            floatArrayOf(i, i, 1f, 1f),
                            floatArrayOf(r, i, -1f, 1f),
                            floatArrayOf(i, b, 1f, -1f),
                            floatArrayOf(r, b, -1f, -1f)
                        ).forEach {
                            // The direction factor turns each arm inward. At the top-right corner
                            // x runs from r to r minus 22dp.
                            drawLine(Teal, Offset(it[0], it[1]), Offset(it[0] + c * it[2], it[1]), 3.dp.toPx())
                            drawLine(Teal, Offset(it[0], it[1]), Offset(it[0], it[1] + c * it[3]), 3.dp.toPx())
                        }
                    }
                    Icon(Icons.Rounded.QrCodeScanner, null, Modifier.size(82.dp), tint = Teal)
                    // Box draws later children on top, so this badge sits above the brackets and
                    // the centre icon. The 12dp padding keeps it off the bottom-right edge.
                    Surface(
                        Modifier.align(Alignment.BottomEnd).padding(12.dp),
                        RoundedCornerShape(10.dp),
                        Mint,
                        content = {
                            Icon(
                                targetIcon,
                                null,
                                Modifier.padding(6.dp).size(20.dp),
                                tint = Teal
                            )
                        })
                }
                Spacer(Modifier.height(14.dp))
                Text(label, color = Ink, fontWeight = FontWeight.Medium)
                Text("Barcode / QR Code", color = Muted, fontSize = 11.sp)
            }
        }
    }
}

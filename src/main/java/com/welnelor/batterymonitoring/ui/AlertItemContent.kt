/*
 * Draws one alert from items as a card at a given lazy-list position. Because invoke extends
 * LazyItemScope, only a list's item block can call it with an index. Tapping the card passes the
 * alert's battery number to vm.openBattery. The rest only reads the alert's fields, turning metric
 * and severity into text lines.
 */
package com.welnelor.batterymonitoring.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welnelor.batterymonitoring.data.BatteryAlert
import com.welnelor.batterymonitoring.i18n.tr

class AlertItemContent(
    private val items: List<BatteryAlert>,
    private val vm: LiveViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index is a position in items; an out-of-range position throws here.
        val alert = items[index]
        // The click lambda captures this alert, so each card opens its own battery even if items
        // is later rebuilt.
        Card(onClick = { vm.openBattery(alert.battery.no) }, Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(Color(0xFFFFEBE9))) {
            Column(Modifier.padding(16.dp), Arrangement.Top, Alignment.Start) {
                Text(
                    "${alert.battery.no} • ${alert.metric}",
                    fontWeight = FontWeight.Bold,
                    color = UiDanger
                )
                // Severity is matched as an exact string. Any other value, including a different
                // case such as "critical", falls through to the warning text.
                Text(
                    when (alert.severity) {
                        "CRITICAL" -> tr(
                            "Critical • inspect safely",
                            "วิกฤต • ตรวจสอบอย่างปลอดภัย"
                        )

                        "LOW" -> tr(
                            "Low • prepare to charge",
                            "ประจุต่ำ • เตรียมเข้าชาร์จ"
                        )

                        else -> tr("Warning", "เฝ้าระวัง")
                    },
                    color = UiDanger
                )
                // RELAY and FAILURECODE alerts get no measured/threshold line. For DIFFVOLT, both
                // value and limit use precise(), and every other metric uses value(), so the two
                // numbers on one line always share a formatter.
                if (alert.metric !in listOf("RELAY", "FAILURECODE")) Text(
                    tr(
                        "Measured ${
                            if (alert.metric == "DIFFVOLT") alert.value.precise()
                            else alert.value.value()
                        } • threshold ${
                            if (alert.metric == "DIFFVOLT") alert.limit.precise() else alert.limit.value()
                        }",
                        "ค่าที่วัด ${
                            if (alert.metric == "DIFFVOLT") alert.value.precise()
                            else alert.value.value()
                        } • เกณฑ์ ${
                            if (alert.metric == "DIFFVOLT") alert.limit.precise() else alert.limit.value()
                        }"
                    )
                )
                // The time shown is the battery's last update, not a time kept on the alert
                // itself.
                Text(
                    readableTime(alert.battery.updated),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
    
}

/*
 * Shows one battery's voltage readings as a card in a lazy list item, with each label picked by tr
 * from an English and a Thai text.
 */
package com.welnelor.batterymonitoring.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.welnelor.batterymonitoring.i18n.tr
import com.welnelor.batterymonitoring.model.Battery

/**
 * As a LazyItemScope extension, this can only be called from inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.BatteryDetailItem(b: Battery) {
    DetailCard {
        MetricRow(
            tr("Average cell voltage", "Cell Voltage เฉลี่ย"),
            "%.2f V".format(b.avgVoltage)
        )

        // A cell voltage spread above 0.15 V is shown in the warning colour
        MetricRow(
            tr("Voltage difference", "ผลต่างแรงดัน"),
            "%.2f V".format(b.diffVoltage),
            if (b.diffVoltage > 0.15) socColor(0) else MaterialTheme.colorScheme.onSurface
        )

        // Total voltage is rounded to one decimal place, while the cell figures above use two.
        MetricRow(
            tr("Total voltage", "แรงดันรวม"),
            "%.1f V".format(b.totalVoltage)
        )
    }
}

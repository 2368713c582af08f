/*
 * Draws one vehicle card for a lazy list row picked by index. The vehicle comes from items, and
 * its battery assignments are those in vm.mapping.batteries whose vehicle name matches. Each
 * assignment becomes a full-width button, and its details combine the assignment with the first
 * matching entry of vm.batteries. Clicking a button passes that assignment's battery to
 * vm.selectBattery.
 */
package com.welnelor.batterymonitoring.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnelor.batterymonitoring.data.Vehicle
import com.welnelor.batterymonitoring.i18n.tr

internal class VehicleItemContent(
    private val items: List<Vehicle>,
    private val vm: LiveViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie in 0 until items.size, because List.get throws IndexOutOfBoundsException
        // otherwise.
        val v = items[index]
        // Assignments whose vehicle matches this one, ignoring case
        val bats = vm.mapping.batteries.filter { it.vehicle.equals(v.name, ignoreCase = true) }
        CardPanel {
            Text(
                v.name,
                fontWeight = FontWeight.Bold,
                color = UiInk,
                modifier = Modifier.testTag("vehicle_${v.name}"),
            )
            // A shop that is empty or only whitespace shows a dash instead.
            Text(v.shop.ifBlank { "—" }, color = UiMuted)
            // The placeholder shows only when no assignment matched; otherwise each match gets its
            // own button below.
            if (bats.isEmpty()) {
                Text(
                    tr("No battery installed", "ยังไม่มีแบตติดตั้ง"),
                    color = UiMuted,
                )
            }
            bats.forEach { a ->
                val bat = vm.batteries.firstOrNull { it.no == a.battery }
                OutlinedButton(
                    onClick = remember(vm, a) {
                        {
                            vm.selectBattery(a.battery)
                        }
                    },
                    Modifier.fillMaxWidth(),
                    content = {
                        Column(
                            Modifier.fillMaxWidth().padding(8.dp),
                            Arrangement.spacedBy(4.dp),
                        ) {
                            Row(
                                Modifier.fillMaxWidth(),
                                Arrangement.SpaceBetween,
                                Alignment.CenterVertically,
                            ) {
                                Text(a.battery, fontWeight = FontWeight.Bold)
                            }
                            Text(
                                buildString {
                                    // A blank battery type falls back to the battery model, or to
                                    // empty text when bat is null.
                                    append(a.batteryType.ifBlank { bat?.batteryModel.orEmpty() })
                                    append(" · ")
                                    // A known capacity of 5000 shows "5000 mAh". With no battery
                                    // or no capacity, an amp of 20 shows "20A", so a full line
                                    // reads like "Li · 20A · 3 h".
                                    append(
                                        bat?.capacityMah?.let { "$it mAh" } ?: ("${a.amp}A")
                                    )
                                    append(" · ")
                                    append(a.duration)
                                    append(" ").append(a.durationUnitLabel)
                                }
                            )
                            // The checking label appears only for a non-blank checking marker.
                            if (a.checking.isNotBlank()) {
                                Text(tr("Checking", "ตรวจ"), color = UiMuted, fontSize = 11.sp)
                            }
                        }
                    },
                )
            }
        }
    }
}

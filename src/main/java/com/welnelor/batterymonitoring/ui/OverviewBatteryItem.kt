package com.welnelor.batterymonitoring.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.welnelor.batterymonitoring.data.LiveBattery

internal class OverviewBatteryItem(
    private val items: List<LiveBattery>,
    private val vm: LiveViewModel,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val battery = items[index]
        // Keyed on vm and battery, so the same open action is reused across recompositions until
        // either of them changes.
        val openBattery: () -> Unit = remember(vm, battery) { OverviewBatteryAction(vm, battery) }
        BatteryCard(
            battery = battery,
            vm = vm,
            onClick = openBattery,
        )
    }
}

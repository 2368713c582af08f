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
        val vm = vm
        // Keyed on vm and battery, so the same toggle lambda is reused across recompositions until
        // either of them changes.
        val toggleHighlight: () -> Unit = remember(vm, battery) { OverviewBatteryAction(vm, battery) }
        BatteryCard(
            battery = battery,
            vm = vm,
            onClick = toggleHighlight,
        )
    }
}

/*
 * Shows the overview's alerts entry as a full-width clickable card that runs onAlerts when tapped.
 * The card body comes from OverviewAlertsContent, rebuilt on each composition from the view model
 * and the warning list.
 */
package com.welnelor.batterymonitoring.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.welnelor.batterymonitoring.data.BatteryAlert

internal class OverviewAlertsItem(
    private val onAlerts: () -> Unit,
    private val vm: LiveViewModel,
    private val warnings: List<BatteryAlert>,
) {
    @Composable operator fun invoke(
        @Suppress("UNUSED_PARAMETER") item: LazyItemScope,
    ) {
        Card(onClick = onAlerts, Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBE9))) {
            // invoke(this) passes the Card's column scope on to the body.
            OverviewAlertsContent(vm, warnings).invoke(this)
        }
    }
}

/*
 * Builds the battery dashboard from one BatteryUiState snapshot, with a top bar, a status summary
 * card, optional error and loading rows, and a short list of batteries. DashboardScreen holds no
 * state of its own. It recomposes from whatever state it is given and hands every user action back
 * through the callback parameters. StatusOverview counts batteries per BatteryStatus and shows
 * each count through MiniCount.
 */
package com.welnelor.batterymonitoring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight

import com.welnelor.batterymonitoring.i18n.tr
import com.welnelor.batterymonitoring.model.BatteryStatus
import com.welnelor.batterymonitoring.ui.BatteryUiState

/**
 * The callbacks are only passed down to child composables. onOpenBattery receives whatever String
 * BatteryRow supplies, and onOpenList is wired to both the button and the footer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    state: BatteryUiState,
    onOpenList: () -> Unit,
    onOpenBattery: (String) -> Unit,
    onRefreshApi: () -> Unit,
    onUseDemo: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { DashboardTitle(state) },
                actions = {
                    RefreshAction(onRefreshApi)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        }
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The overview card is always the first item. The error and loading rows are added
            // only when their conditions hold, and the battery rows sit between the open-list
            // button and the footer.
            item { StatusOverview(state) }
            // The error card and the loading row are checked separately, so both can show at once,
            // alongside any batteries already in state.
            if (state.error != null) {
                item { ErrorCard(state, onUseDemo) }
            }
            if (state.isLoading) {
                item { LoadingItem() }
            }
            item { OpenListButton(onOpenList) }
            // Batteries needing attention (low charge, cell imbalance or high temperature); otherwise the first three
            val visibleBatteries = state.batteries.filter { it.soc <= 20 || it.diffVoltage > 0.15 || it.avgTemperature > 45.0 }.ifEmpty { state.batteries.take(3) }
            // The thresholds are soc ≤ 20 (inclusive), diffVoltage > 0.15 and avgTemperature >
            // 45.0 (both strict). For example, with soc 20 on one battery and healthy values on
            // four others, only that one battery is listed. With all five healthy, the first three
            // are listed.
            items(visibleBatteries) { rowBattery ->
                BatteryRow(rowBattery, onOpenBattery)
            }
            item { BatteryListFooter(onOpenList) }
        }
    }
}

@Composable
private fun StatusOverview(state: BatteryUiState) {
    val batteries = state.batteries
    Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(tr("Latest overview", "ภาพรวมล่าสุด"), fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Text(
                tr("${batteries.size} batteries in total", "ข้อมูลทั้งหมด ${batteries.size} ลูก"),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Each count is a separate pass over the list. The labels are fixed strings not
                // routed through tr, so they read the same in both languages.
                MiniCount("Charge", batteries.count { it.batteryStatus == BatteryStatus.CHARGE })
                MiniCount("Discharge", batteries.count { it.batteryStatus == BatteryStatus.DISCHARGE })
                MiniCount("Standby", batteries.count { it.batteryStatus == BatteryStatus.STANDBY })
                MiniCount("Off", batteries.count { it.batteryStatus == BatteryStatus.OFF })
            }
        }
    }
}

/**
 * Stacks a large bold number above a small caption, centred horizontally so the four counts line
 * up evenly under SpaceBetween.
 */
@Composable
private fun MiniCount(label: String, count: Int) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(count.toString(), fontWeight = FontWeight.Bold, fontSize = 24.sp)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
}

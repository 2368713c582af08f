/*
 * Shows a searchable list of batteries with a back button in the top bar. The caller owns the
 * battery list and navigation, while the screen keeps only the search text. It refilters the list
 * on every recomposition and renders a search field, a result count and one card per match.
 * Tapping a card reports that battery's batteryNo through onOpenBattery.
 */
package com.welnelor.batterymonitoring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welnelor.batterymonitoring.i18n.tr
import com.welnelor.batterymonitoring.model.Battery

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BatteryListScreen(
    batteries: List<Battery>,
    onBack: () -> Unit,
    onOpenBattery: (String) -> Unit,
) {
    // remember keeps the query across recompositions but not across activity recreation, because
    // it is not saved instance state.
    var query by remember { mutableStateOf("") }
    // A blank query matches every battery; otherwise a battery matches when the query is a
    // case-insensitive substring of batteryNo or shopUser, so "ab" matches "XAB12".
    val filtered = batteries.filter { battery ->
        query.isBlank() ||
            battery.batteryNo.contains(query, ignoreCase = true) ||
            battery.shopUser.contains(query, ignoreCase = true)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { batteryListTitle() },
                navigationIcon = { IconButton(onClick = onBack) { backIcon() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { searchLabel() },
                    leadingIcon = { searchIcon() },
                    singleLine = true,
                )
            }
            // The count comes from the filtered list, so it changes with each keystroke rather
            // than showing the total passed in.
            item { Text(tr("${filtered.size} results", "\u0e1e\u0e1a ${filtered.size} \u0e23\u0e32\u0e22\u0e01\u0e32\u0e23"), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Items are keyed by deviceId, so each deviceId must be unique in the list because
            // Compose rejects duplicate keys; the click callback passes batteryNo, not this key.
            items(filtered, key = { it.deviceId }) { battery ->
                SmallBatteryCard(battery, { onOpenBattery(battery.batteryNo) })
            }
        }
    }
}

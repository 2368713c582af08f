/*
 * Renders one row of a lazy list by looking up the battery at the given index and showing its
 * details in a full-width card with rounded corners and the theme's surface color. Tapping the
 * card passes that same battery to the supplied callback.
 */
package com.welnelor.batterymonitoring.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welnelor.batterymonitoring.model.Battery

internal class ItemContent(
    private val list: List<Battery>,
    private val onOpenBattery: (Battery) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within the list's bounds. An out-of-range index throws instead of
        // producing an empty card.
        val battery = list[index]

        // Keep the click handler stable across recompositions for the same battery
        val onClick: () -> Unit = remember(onOpenBattery, battery) {
            { onOpenBattery(battery) }
        }

        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            shape = RoundedCornerShape(16.dp),
        ) {
            BatteryCardContent(battery)
        }
    }
}

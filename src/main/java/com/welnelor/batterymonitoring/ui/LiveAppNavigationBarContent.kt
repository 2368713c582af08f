/*
 * Renders one navigation bar item per tab from shared tab and vehicles state. Clicking an item
 * stores its number as the tab and clears the vehicles flag. An item shows as selected only while
 * its number matches the tab and that flag is false.
 */
package com.welnelor.batterymonitoring.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag

private class LiveAppNavigationBarContent(private val tab: MutableIntState, private val vehicles: MutableState<Boolean>, private val icons: List<ImageVector>, private val compact: Boolean, private val shortNames: List<String>, private val names: List<String>) {

    @Composable
    fun RowScope.Content() {
        // The display order differs from index order, so tab 4 sits third. The icon, name and
        // short-name lists are indexed by number, so each needs at least five entries.
        for (number in listOf(0, 1, 4, 2, 3)) {
            val selected = tab.intValue == number && !vehicles.value
            val modifier = Modifier.testTag("nav_$number")
            // Keyed on the state holders and the number, so the same click lambda is reused across
            // recompositions instead of being rebuilt each time.
            val onClick = remember(tab, number, vehicles) {
                {
                    tab.intValue = number
                    vehicles.value = false
                }
            }
            NavigationBarItem(
                selected = selected,
                onClick = onClick,
                icon = { NavItemIcon(number, icons) },
                modifier = modifier,
                label = { NavItemLabel(number, compact, shortNames, names) },
            )
        }
    }
}

@Composable
private fun NavItemIcon(number: Int, icons: List<ImageVector>) = Icon(icons[number], null)

@Composable
private fun NavItemLabel(number: Int, compact: Boolean, shortNames: List<String>, names: List<String>) =
    Text(if (compact) shortNames[number] else names[number], maxLines = 1)

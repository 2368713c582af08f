/*
 * Fills an overflow dropdown whose entries flip shared screen flags, the tab index and session
 * state. Each entry first sets menu to false, closing the dropdown, then changes the state that
 * the header and back button read. Which entries appear depends on charger and on the account
 * role.
 */
package com.welnelor.batterymonitoring.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.welnelor.batterymonitoring.data.LiveSession
import com.welnelor.batterymonitoring.i18n.tr
import com.welnelor.batterymonitoring.ui.scan.BatteryScanViewModel

internal class LiveAppMenuItems(
    private val charger: Boolean,
    private val vehicles: MutableState<Boolean>,
    private val settings: MutableState<Boolean>,
    private val account: LiveSession,
    private val adminAlerts: MutableState<Boolean>,
    private val vm: LiveViewModel,
    private val tab: MutableIntState,
    private val scan: BatteryScanViewModel,
    private val menu: MutableState<Boolean>,
    private val language: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Vehicles appears only when charger is false; opening it also clears settings, so the
        // header shows Vehicles instead of Settings.
        if (!charger) {
            DropdownMenuItem(
                text = { Text(tr("Vehicles", "รายการรถ")) },
                onClick = {
                    menu.value = false
                    vehicles.value = true
                    settings.value = false
                },
                modifier = Modifier.testTag("openVehicles"),
            )
        }
        // Settings does not clear vehicles, so both can be true; the header and back button then
        // favor settings.
        DropdownMenuItem(
            text = { Text(tr("Settings", "การตั้งค่า")) },
            onClick = {
                menu.value = false
                settings.value = true
            },
            modifier = Modifier.testTag("openSettings"),
        )
        // Exact, case-sensitive match on the role string; any other role, blank included, gets no
        // System Alerts entry.
        if (account.role == "ADMIN") {
            DropdownMenuItem(text = { Text("System Alerts") }, onClick = {
                menu.value = false
                adminAlerts.value = true
            })
        }
        // Only raises the language flag; nothing else changes here.
        DropdownMenuItem(
            text = { Text(tr("Language", "ภาษา")) },
            onClick = {
                menu.value = false
                language.value = true
            },
            modifier = Modifier.testTag("appLanguageMenu"),
        )
        // After vm.logout it resets the settings flag, returns to tab 0 and clears scan state; the
        // entry is disabled while vm.busy is true.
        DropdownMenuItem(
            text = { Text("Log out") },
            onClick = {
                menu.value = false
                vm.logout()
                settings.value = false
                tab.intValue = 0
                scan.clear()
            },
            enabled = !vm.busy,
        )
    }
}

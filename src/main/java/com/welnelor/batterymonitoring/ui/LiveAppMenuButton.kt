/*
 * Shows a back arrow only while an inner screen is open, and each press steps back one level
 * through the view model and the two flags.
 */
package com.welnelor.batterymonitoring.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LiveAppMenuButton(
    private val vm: LiveViewModel,
    private val settings: MutableState<Boolean>,
    private val vehicles: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // With no battery selected and both flags off, nothing is composed, so no arrow appears.
        if (vm.selectedBattery == null && !settings.value && !vehicles.value) return
        // Back closes the battery detail first, then settings, then vehicles
        IconButton(onClick = {
            when {
                // One level per press: with a battery open and settings true, the first tap leaves
                // settings still true.
                vm.selectedBattery != null -> vm.closeBattery()
                settings.value -> settings.value = false
                else -> vehicles.value = false
            }
        }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
    }
}

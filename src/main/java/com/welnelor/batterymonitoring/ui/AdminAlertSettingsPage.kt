/*
 * Shows an admin form for editing numeric alert thresholds, backed by the view model's
 * alert-settings state. Settings are loaded when the page enters composition, copied into a local
 * map of strings for editing, and saved back as doubles. The local map is rebuilt whenever the
 * view model exposes a different settings object, so a load or save that yields new settings
 * replaces any unsaved edits. Inputs and Save stay disabled while settings are null or a request
 * is busy.
 */
package com.welnelor.batterymonitoring.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welnelor.batterymonitoring.i18n.tr

@Composable
fun AdminAlertSettingsPage(vm: LiveViewModel, onBack: () -> Unit) {
    // Keyed on Unit, so the load runs once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadAlertSettings() }
    BackHandler(onBack = onBack)
    val settings = vm.adminAlertSettings
    // Keying on settings throws away typed edits when a new settings object arrives, e.g. a typed
    // 12.5 reverts to the loaded value after Reload.
    val values = remember(settings) {
        // Null settings give an empty map, so every field shows blank.
        mutableStateOf(settings?.values?.mapValues { it.value.toString() } ?: emptyMap())
    }
    val labels = mapOf(
        "soc_warning" to tr("SOC Low (%)", "SOC ต่ำ (%)"),
        "soc_critical" to tr("SOC Critical (%)", "SOC วิกฤต (%)"),
        "temp_warning" to tr("Temperature Warning (°C)", "อุณหภูมิเฝ้าระวัง (°C)"),
        "temp_critical" to tr("Temperature Critical (°C)", "อุณหภูมิวิกฤต (°C)"),
        "diff_voltage_warning" to tr("Voltage difference Warning (V)", "ความต่างแรงดันเฝ้าระวัง (V)"),
        "diff_voltage_critical" to tr("Voltage difference Critical (V)", "ความต่างแรงดันวิกฤต (V)"),
        "diff_temperature_warning" to tr("Temperature difference Warning (°C)", "ความต่างอุณหภูมิเฝ้าระวัง (°C)")
    )
    Column(Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton(onClick = onBack) { Text(tr("Back", "กลับ")) }
        Text(tr("Alert settings", "ตั้งค่าการแจ้งเตือน"), style = MaterialTheme.typography.headlineSmall)
        Text(tr("SOC: below limit. Other values: above limit.", "SOC: ต่ำกว่าเกณฑ์ ค่าอื่น: สูงกว่าเกณฑ์"))
        if (vm.adminAlertBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // A label key missing from settings shows blank and joins the map only once typed into.
        labels.forEach { (key, label) ->
            OutlinedTextField(
                value = values.value[key].orEmpty(),
                onValueChange = { values.value = values.value + (key to it) },
                label = { Text(label) },
                enabled = settings != null && !vm.adminAlertBusy,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth()
            )
        }
        if (vm.adminAlertMessage.isNotBlank()) Text(vm.adminAlertMessage)
        Button(
            onClick = {
                // Only save when every field holds a finite number
                val numeric = values.value.mapValues { it.value.toDoubleOrNull() }
                if (numeric.values.any { it == null || it.isInfinite() || it.isNaN() }) return@Button
                vm.saveAlertSettings(numeric.mapValues { it.value!! })
            },
            enabled = settings != null && !vm.adminAlertBusy && values.value.values.all { it.toDoubleOrNull()?.isFinite() == true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
        ) { Text(tr("Save", "บันทึก")) }
        TextButton(onClick = { vm.loadAlertSettings() }, enabled = !vm.adminAlertBusy) { Text(tr("Reload", "โหลดใหม่")) }
    }
}

package com.welnelor.batterymonitoring.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnelor.batterymonitoring.i18n.tr
import com.welnelor.batterymonitoring.model.Battery
import com.welnelor.batterymonitoring.ui.BatteryUiState

/** The older dashboard's sign-in: both fields filled lets the user in. */
@Composable
fun LoginScreen(onLogin: () -> Unit) {
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Battery Monitoring", fontSize = 26.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth().testTag("dashboardUsername"),
            label = { Text(tr("Username", "ชื่อผู้ใช้")) }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth().testTag("dashboardPassword"),
            label = { Text(tr("Password", "รหัสผ่าน")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        Button(onLogin, Modifier.fillMaxWidth(), enabled = username.isNotBlank() && password.isNotEmpty()) {
            Text(tr("Sign in", "เข้าสู่ระบบ"))
        }
    }
}

/** One battery's readings; a battery that is no longer listed shows a notice. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BatteryDetailScreen(battery: Battery?, onBack: () -> Unit) {
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(battery?.batteryNo ?: tr("Battery", "แบตเตอรี่")) },
            navigationIcon = { IconButton(onClick = onBack) { backIcon() } },
        )
    }) { inner ->
        LazyColumn(Modifier.fillMaxSize().padding(inner), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            if (battery == null) item { Text(tr("This battery is no longer in the list.", "ไม่พบแบตลูกนี้ในรายการแล้ว")) }
            else {
                item {
                    DetailCard {
                        Text("${battery.soc}%", color = socColor(battery.soc), fontSize = 40.sp, fontWeight = FontWeight.Bold)
                        MetricRow(tr("Shop", "ร้าน"), battery.shopUser)
                        MetricRow(tr("Model", "รุ่น"), battery.model)
                        MetricRow(tr("Status", "สถานะ"), battery.batteryStatus.name)
                        MetricRow(tr("Average temperature", "อุณหภูมิเฉลี่ย"), "%.1f °C".format(battery.avgTemperature))
                        MetricRow(tr("Temperature difference", "ผลต่างอุณหภูมิ"), "%.1f °C".format(battery.diffTemperature))
                        MetricRow(tr("Updated", "อัปเดต"), battery.updatedTime)
                    }
                }
                item { BatteryDetailItem(battery) }
            }
        }
    }
}

@Composable
internal fun DashboardTitle(state: BatteryUiState) = Column {
    Text("Battery Monitoring", fontWeight = FontWeight.Bold)
    Text(if (state.isDemo) tr("Demo data", "ข้อมูลตัวอย่าง") else tr("Live API data", "ข้อมูลจาก API"), fontSize = 12.sp)
}

@Composable
internal fun RefreshAction(onRefreshApi: () -> Unit) =
    IconButton(onRefreshApi, Modifier.testTag("refreshApi")) { Icon(Icons.Rounded.Refresh, tr("Refresh from API", "รีเฟรชจาก API")) }

@Composable
internal fun ErrorCard(state: BatteryUiState, onUseDemo: () -> Unit) = Card(
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(state.error.orEmpty(), color = MaterialTheme.colorScheme.onErrorContainer)
        TextButton(onUseDemo) { Text(tr("Use demo data", "ใช้ข้อมูลตัวอย่าง")) }
    }
}

@Composable
internal fun LoadingItem() = Row(verticalAlignment = Alignment.CenterVertically) {
    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    Text(tr("  Loading from the API…", "  กำลังโหลดจาก API…"))
}

@Composable
internal fun OpenListButton(onOpenList: () -> Unit) =
    Button(onOpenList, Modifier.fillMaxWidth()) { Text(tr("All batteries", "แบตเตอรี่ทั้งหมด")) }

@Composable
internal fun LazyItemScope.BatteryRow(battery: Battery, onOpenBattery: (String) -> Unit) =
    ItemContent(listOf(battery)) { onOpenBattery(it.batteryNo) }(this, 0)

@Composable
internal fun BatteryListFooter(onOpenList: () -> Unit) =
    TextButton(onOpenList, Modifier.fillMaxWidth()) { Text(tr("See the full list", "ดูรายการทั้งหมด")) }

@Composable
internal fun batteryListTitle() = Text(tr("All batteries", "แบตเตอรี่ทั้งหมด"))

@Composable
internal fun backIcon() = Icon(Icons.AutoMirrored.Rounded.ArrowBack, tr("Back", "ย้อนกลับ"))

@Composable
internal fun searchLabel() = Text(tr("Search battery or shop", "ค้นหาแบตหรือร้าน"))

@Composable
internal fun searchIcon() = Icon(Icons.Rounded.Search, null)

@Composable
internal fun LazyItemScope.SmallBatteryCard(battery: Battery, onClick: () -> Unit) =
    ItemContent(listOf(battery)) { onClick() }(this, 0)

/** Charge colour: red at 20 % or below, orange at 40 % or below, green above. */
internal fun socColor(soc: Int) = when {
    soc <= 20 -> Color(0xFFE8354D)
    soc <= 40 -> Color(0xFFE99621)
    else -> Color(0xFF007D70)
}

@Composable
internal fun DetailCard(content: @Composable ColumnScope.() -> Unit) = Card(shape = RoundedCornerShape(18.dp)) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

@Composable
internal fun MetricRow(label: String, value: String, color: Color = MaterialTheme.colorScheme.onSurface) =
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, color = color, fontWeight = FontWeight.Bold)
    }

@Composable
internal fun BatteryCardContent(battery: Battery) = Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f)) {
        Text(battery.batteryNo, fontWeight = FontWeight.Bold, fontSize = 17.sp)
        Text("${battery.shopUser} · ${battery.model} · ${battery.batteryStatus.name}", fontSize = 12.sp)
        Spacer(Modifier.height(2.dp))
        Text(battery.updatedTime, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    Text("${battery.soc}%", color = socColor(battery.soc), fontSize = 20.sp, fontWeight = FontWeight.Bold)
}

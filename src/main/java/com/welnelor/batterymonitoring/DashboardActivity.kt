package com.welnelor.batterymonitoring

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.welnelor.batterymonitoring.ui.BatteryMonitoringApp
import com.welnelor.batterymonitoring.ui.theme.BatteryMonitoringTheme

/** Starts the older dashboard. */
class DashboardActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { BatteryMonitoringTheme { BatteryMonitoringApp() } }
    }
}

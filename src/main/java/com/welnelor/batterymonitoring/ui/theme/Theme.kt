/*
 * Supplies the app's fixed light Material 3 colour scheme, which BatteryMonitoringTheme applies to
 * whatever composable content it wraps.
 */
package com.welnelor.batterymonitoring.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only the listed roles are set, so every other role in the scheme keeps the Material 3 light
 * default.
 */
private val BatteryColors = lightColorScheme(
    primary = Color(0xFF007D70),
    onPrimary = Color(0xFFFFFFFF),
    secondary = Color(0xFF41A5FF),
    background = Color(0xFFF2F7FA),
    onBackground = Color(0xFF102C48),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF102C48),
    surfaceVariant = Color(0xFFEAF2F6),
)

@Composable
fun BatteryMonitoringTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = BatteryColors, content = content)
}

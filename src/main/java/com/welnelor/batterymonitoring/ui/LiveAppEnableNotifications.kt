/*
 * Adapts enabling notifications into a no-argument callback that captures the context, permission
 * launcher and view model and forwards all three to enableNotifications.
 */
package com.welnelor.batterymonitoring.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher

internal class LiveAppEnableNotifications(private val context: Context, private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>, private val vm: LiveViewModel) : () -> Unit {
    override fun invoke() {
        enableNotifications(context, notificationPermission, vm)
    }
}

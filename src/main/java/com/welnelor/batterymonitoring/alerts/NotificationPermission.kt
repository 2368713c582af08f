package com.welnelor.batterymonitoring.alerts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object NotificationPermission {
    private const val STORE = "notification_permission"

    /** Whether the initial notification permission request has already been made. */
    fun wasRequested(context: Context) =
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getBoolean("requested", false)

    /** True only on the first call, and only when Android 13+ still lacks the notification permission. */
    fun consumeInitialRequest(context: Context): Boolean {
        if (wasRequested(context)) return false
        // Marked before the version and permission checks, so later calls return false even when
        // this one does not ask.
        markRequested(context)
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
    }

    /**
     * apply updates the in-memory value at once and writes to disk in the background.
     */
    fun markRequested(context: Context) =
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .edit().putBoolean("requested", true).apply()
}

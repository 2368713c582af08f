/*
 * Places the notification panel in a lazy list, passing the view model and the enable callback
 * straight to NotificationPanel.
 */
package com.welnelor.batterymonitoring.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SettingsNotificationItem(
    private val vm: LiveViewModel,
    private val onEnable: () -> Unit,
) {
    @Composable operator fun invoke(
        @Suppress("UNUSED_PARAMETER") item: LazyItemScope,
    ) {
        NotificationPanel(vm, onEnable)
    }
}

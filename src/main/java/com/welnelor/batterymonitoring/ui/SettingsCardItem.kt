package com.welnelor.batterymonitoring.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class SettingsCardItem(
    private val name: String,
    private val vm: LiveViewModel,
    private val kiosk: Boolean,
    private val context: Context,
) {
    @Composable operator fun invoke(
        @Suppress("UNUSED_PARAMETER") item: LazyItemScope,
    ) {
        // CardPanel supplies a column scope, and that scope is passed to SettingsCardContent.
        CardPanel {
            SettingsCardContent(name, vm, kiosk, context).invoke(this)
        }
    }
}

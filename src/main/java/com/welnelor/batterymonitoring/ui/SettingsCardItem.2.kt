package com.welnelor.batterymonitoring.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Settings card — invoked as a composable lambda inside the LazyListScope DSL. */
class SettingsCardItem(
    private val vm: LiveViewModel,
    private val context: Context,
    private val onUpdate: () -> Unit,
    private val hasDraft: Boolean,
) {
    /**
     * As a LazyItemScope extension operator, the card can be called like a function only inside an
     * item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        CardPanel {
            SettingsCardContent(vm, context, onUpdate, hasDraft)
        }
    }
}

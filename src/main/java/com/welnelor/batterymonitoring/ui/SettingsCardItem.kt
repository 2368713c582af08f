/*
 * Wraps settings bodies in CardPanel so they can be placed as lazy-list items. SettingsCardItem
 * composes SettingsCardContent, and SettingsUpdateItem composes SettingsUpdateContent, each
 * receiving the panel's receiver scope. Both build a new content object on every composition from
 * their constructor values.
 */
package com.welnelor.batterymonitoring.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SettingsCardItem(
    private val name: String,
    private val vm: LiveViewModel,
    private val kiosk: Boolean,
    private val context: Context,
) {
    @Composable operator fun invoke(
        @Suppress("UNUSED_PARAMETER") item: LazyItemScope,
    ) {
        CardPanel {
            SettingsCardContent(name, vm, kiosk, context).invoke(this)
        }
    }
}

/** Settings card — invoked as a composable lambda inside the LazyListScope DSL. */
internal class SettingsUpdateItem(
    private val vm: LiveViewModel,
    private val context: Context,
    private val onUpdate: () -> Unit,
    private val hasDraft: Boolean,
) {
    /**
     * As an extension on LazyItemScope, this can only be called with an item scope as receiver,
     * such as inside an item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        CardPanel {
            SettingsUpdateContent(vm, context, onUpdate, hasDraft).invoke(this)
        }
    }
}

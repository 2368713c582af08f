/*
 * Emits the battery list's heading and a single-line search field as one lazy-list item. The
 * field's text lives in vm.listQuery, so each keystroke is written back to the view model, and the
 * shown value follows it.
 */
package com.welnelor.batterymonitoring.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welnelor.batterymonitoring.i18n.tr

class BatterySearchItem(private val vm: LiveViewModel) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Heading(tr("Batteries", "แบตเตอรี่"))
        // The testTag gives UI tests a fixed handle on this field.
        OutlinedTextField(vm.listQuery,{ vm.listQuery = it }, modifier = Modifier
            .fillMaxWidth().testTag("batterySearch"), label = { Text(tr("Search", "ค้นหา")) }, singleLine = true)
    }
}

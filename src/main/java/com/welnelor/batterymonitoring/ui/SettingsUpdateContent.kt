/*
 * Lays out the app-update section: a title, a fixed build label and a status line. Below them sit
 * a Check button that asks the view model to look for an update and an Update button that appears
 * only once updateInfo is set. Updating is held back while a swap draft exists or the view model
 * is busy, and a muted note explains the draft case.
 */
package com.welnelor.batterymonitoring.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.welnelor.batterymonitoring.i18n.tr

internal class SettingsUpdateContent(
    private val vm: LiveViewModel,
    private val context: Context,
    private val onUpdate: () -> Unit,
    private val hasDraft: Boolean,
) {
    @Composable operator fun invoke(
        @Suppress("UNUSED_PARAMETER") columnScope: ColumnScope,
    ) {
        Text(
            tr(
                "App updates",
                "อัปเดตแอป",
            ),
            fontWeight = FontWeight.Bold,
        )
        Text("Battery Monitoring 0.10.1 (19)")
        // When updateInfo is set, the line names the available version; otherwise it falls back to
        // vm.updateCheckMessage.
        Text(vm.updateInfo?.let {
            tr(
                "Available: ${it.versionName}",
                "เวอร์ชันใหม่: ${it.versionName}",
            )
        } ?: vm.updateCheckMessage)
        // Keyed on vm, this keeps one click lambda across recompositions until the view model
        // instance changes.
        val onCheck: () -> Unit = remember(vm) {
            {
                vm.checkUpdate("https://updates.example/")
            }
        }
        OutlinedButton(onCheck) { Text(tr("Check", "ตรวจ")) }
        if (vm.updateInfo != null) {
            // Enabled only when both hold: a draft or a busy view model alone is enough to disable
            // it.
            Button(onUpdate, enabled = !hasDraft && !vm.busy) { Text(tr("Update", "อัปเดต")) }
        }
        if (hasDraft) {
            Text(
                tr(
                    "Finish or clear the current swap before updating.",
                    "บันทึกหรือล้างรายการเปลี่ยนแบตก่อนอัปเดต",
                ),
                color = UiMuted,
            )
        }
        UpgradeNotice()
    }
}

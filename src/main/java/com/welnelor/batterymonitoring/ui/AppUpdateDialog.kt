/*
 * Shows a dialog that takes an app update through download, verification, the install-permission
 * grant and the Android package installer, driven by the state flow of AppUpdateViewModel. The
 * model's state is used only when its version matches the offered version code; otherwise a fresh
 * UpdateState stands in. The confirm button calls the unlock callback while kiosk mode is on,
 * starts a download, or calls install(). install() first sends the user to the unknown-sources
 * settings if needed. A LaunchedEffect opens the installer by itself once the phase is READY,
 * kiosk mode is off and the screen is resumed.
 */
package com.welnelor.batterymonitoring.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welnelor.batterymonitoring.KioskController
import com.welnelor.batterymonitoring.data.AppUpdate
import com.welnelor.batterymonitoring.i18n.tr
import com.welnelor.batterymonitoring.updates.AppUpdateViewModel
import com.welnelor.batterymonitoring.updates.UpdatePhase
import com.welnelor.batterymonitoring.updates.UpdateState

@Composable
fun AppUpdateDialog(update: AppUpdate, kioskActive: Boolean, onUnlock: () -> Unit, onDismiss: () -> Unit, model: AppUpdateViewModel = viewModel()) {
    val context = LocalContext.current
    // The lifecycle is collected as state so the effect below runs again when the user comes back,
    // for example from the permission settings screen.
    val lifecycle by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    val savedState by model.state.collectAsState()
    // Progress or errors saved for another version never show here.
    val state = if (savedState.version == update.versionCode) savedState else UpdateState()
    // While active, the confirm button is disabled and the dismiss button offers to continue in
    // the background instead of "Later".
    val active = state.phase in setOf(UpdatePhase.DOWNLOADING, UpdatePhase.VERIFYING)
    // The installer's result code is not read; the model is only told that the installer returned.
    val installerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { model.installerReturned() }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The permission is checked again on return, because the settings screen's result code
        // says nothing about whether it was granted.
        model.permissionReturned(context.packageManager.canRequestPackageInstalls())
    }
    fun install() {
        // Kiosk mode is checked through KioskController at call time rather than through
        // kioskActive, since install() also runs from the effect below.
        if (KioskController.isActive(context)) { onUnlock(); return }
        try {
            if (!context.packageManager.canRequestPackageInstalls()) {
                // The PERMISSION phase is set before launch, so the dialog shows the settings hint
                // and disables the confirm button while the user is away.
                model.permissionRequired()
                permissionLauncher.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
            } else {
                model.installerOpened(); installerLauncher.launch(model.installIntent())
            }
        } catch (e: Exception) {
            // Any exception while resolving or launching an intent ends in the model's failed
            // state, and the confirm button then offers a retry.
            model.failed(tr("Could not open the installer. Check installation permission and retry.", "เปิดตัวติดตั้งไม่ได้ กรุณาตรวจสิทธิ์ติดตั้งของเครื่องแล้วลองใหม่"))
        }
    }
    // Open the installer on its own once the file is ready and the screen is in front
    LaunchedEffect(state.phase, kioskActive, lifecycle) {
        // The effect reruns whenever the phase, the kiosk flag or the lifecycle state changes. The
        // installer therefore opens once all three conditions hold, whichever changes last.
        if (state.phase == UpdatePhase.READY && !kioskActive && lifecycle == Lifecycle.State.RESUMED) install()
    }
    // A new download starts after an error, when no file is kept, or when the state belongs to
    // another version; otherwise the kept file is installed.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {
        Button(onClick = {
            if (kioskActive) onUnlock()
            else if (state.phase == UpdatePhase.ERROR || !model.hasFile() || state.version != update.versionCode) model.download(update)
            else install()
        }, enabled = !active && state.phase != UpdatePhase.PERMISSION) {
            Text(
                when {
                    kioskActive -> tr("Unlock to update", "ปลดล็อกเพื่ออัปเดต")
                    active -> tr("Downloading", "กำลังดาวน์โหลด")
                    state.phase == UpdatePhase.ERROR -> tr("Retry", "ลองใหม่")
                    model.hasFile() && state.version == update.versionCode -> tr("Install again", "ติดตั้งต่อ")
                    else -> tr("Download and install", "ดาวน์โหลดและติดตั้ง")
                }
            )
        }
    }, dismissButton = { TextButton(onClick = onDismiss) { Text(if (active) tr("Continue in background", "ทำงานเบื้องหลัง") else tr("Later", "ไว้ภายหลัง")) } },
    title = { Text(tr("Update to ${update.versionName}", "อัปเดตเป็น ${update.versionName}")) },
    text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(tr("Current version 0.10.1", "เวอร์ชันปัจจุบัน 0.10.1"))
        when (state.phase) {
            UpdatePhase.DOWNLOADING -> {
                // For example, 512 of 2048 bytes gives 25%. The bar and percentage are clamped in
                // case bytes exceed total. A total of 0 or less falls to the indeterminate bar,
                // which also avoids dividing by zero.
                if (state.total > 0) { LinearProgressIndicator({ (state.bytes.toFloat() / state.total).coerceIn(0f,1f) }, Modifier.fillMaxWidth()); Text(tr("Downloading ${((state.bytes*100)/state.total).coerceAtMost(100)}%", "กำลังดาวน์โหลด ${((state.bytes*100)/state.total).coerceAtMost(100)}%")) }
                else { LinearProgressIndicator(Modifier.fillMaxWidth()); Text(tr("Downloading…", "กำลังดาวน์โหลด…")) }
                Text(tr("The installer opens when the download finishes.", "ดาวน์โหลดเสร็จจะเปิดหน้าติดตั้งให้ทันที"))
            }
            UpdatePhase.VERIFYING -> { LinearProgressIndicator(Modifier.fillMaxWidth()); Text(tr("Verifying the update…", "กำลังตรวจสอบไฟล์อัปเดต…")) }
            UpdatePhase.PERMISSION -> Text(tr("Enable “Allow from this source” for Battery Monitoring, then return to continue.", "เปิด “อนุญาตจากแหล่งนี้” สำหรับ Battery Monitoring แล้วกลับมาที่แอปเพื่อดำเนินการต่อ"))
            UpdatePhase.INSTALLER -> Text(tr("Downloaded. Confirm installation in the Android dialog to finish updating.", "ดาวน์โหลดแล้ว กดยืนยันติดตั้งในหน้าต่าง Android เพื่ออัปเดตให้เสร็จ"))
            // ERROR and RETRY both show the model's own message text.
            UpdatePhase.ERROR, UpdatePhase.RETRY -> Text(state.message)
            else -> Text(if (kioskActive) tr("Ask an administrator to unlock Kiosk before updating.", "ให้ผู้ดูแลปลดล็อก Kiosk ก่อนอัปเดต") else tr("Download in the app, then confirm installation when Android asks.", "ดาวน์โหลดในแอป แล้วเปิดหน้าติดตั้งต่อให้ กรุณายืนยันการติดตั้งเมื่อ Android ถาม"))
        }
        // Release notes are hidden during download and verification to keep the progress in view.
        if (update.releaseNotes.isNotBlank() && !active) Text(update.releaseNotes, style = MaterialTheme.typography.bodySmall)
    } })
}

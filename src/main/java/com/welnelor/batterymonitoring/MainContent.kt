package com.welnelor.batterymonitoring

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.welnelor.batterymonitoring.i18n.tr
import com.welnelor.batterymonitoring.ui.LiveApp
import com.welnelor.batterymonitoring.ui.UiDanger
import com.welnelor.batterymonitoring.ui.UiMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Two taps on the logo within this time open the admin PIN screen of a kiosk device. */
private const val OWNER_TAP_MILLIS = 2_000L

/** The kiosk set-up of a device-owner phone and the admin PIN screen, around the live app. */
@Composable
fun MainContent(
    kioskActive: Boolean, ownerTapTime: Long, onOwnerTapTime: (Long) -> Unit,
    activationErrorCount: Int, onActivationErrorCount: (Int) -> Unit,
    operatorPin: String, onOperatorPin: (String) -> Unit, ownerPin: Boolean, onOwnerPin: () -> Unit,
    scope: CoroutineScope, provisionalPin: String, name: String, pinVersion: Int, pinValidating: Boolean,
    onPinValidating: (Boolean) -> Unit, onOwnerChange: (Boolean) -> Unit, onError: (String) -> Unit,
    onSync: () -> Unit, onNotificationNavigation: (NotificationRequest?) -> Unit, onKioskExit: () -> Unit,
    onKioskActivate: () -> Unit, notificationRequest: NotificationRequest?, isOwner: Boolean, error: String,
) {
    val activity = LocalContext.current as Activity
    when {
        isOwner -> KioskPanel(tr("Kiosk set-up", "ตั้งค่า Kiosk"), name, pinVersion, operatorPin, onOperatorPin, error) {
            Text(tr("Suggested admin PIN: $provisionalPin", "PIN ผู้ดูแลที่แนะนำ: $provisionalPin"), Modifier.testTag("provisionalPin"))
            if (activationErrorCount > 0) Text(tr("Failed attempts: $activationErrorCount", "ลองไม่สำเร็จ: $activationErrorCount"), color = UiMuted)
            Button({
                KioskController.activate(activity, operatorPin.ifBlank { provisionalPin })
                    .onSuccess { onOperatorPin(""); onKioskActivate() }
                    .onFailure { onActivationErrorCount(activationErrorCount + 1); onError(it.message.orEmpty()) }
            }, Modifier.fillMaxWidth().testTag("activateKiosk")) { Text(tr("Activate kiosk mode", "เปิดโหมด Kiosk")) }
            TextButton({ onOwnerChange(false) }) { Text(tr("Not now", "ไว้ภายหลัง")) }
        }
        ownerPin && kioskActive -> KioskPanel(tr("Unlock kiosk", "ปลดล็อก Kiosk"), name, pinVersion, operatorPin, onOperatorPin, error) {
            Button({
                KioskController.unlock(activity, operatorPin)
                    .onSuccess { onOperatorPin(""); onKioskExit() }
                    .onFailure { onError(it.message.orEmpty()) }
            }, Modifier.fillMaxWidth().testTag("unlockKiosk"), enabled = !pinValidating) { Text(tr("Unlock with PIN", "ปลดล็อกด้วย PIN")) }
            // A code that the server issued for this device also unlocks it.
            OutlinedButton({
                onPinValidating(true)
                scope.launch {
                    runCatching { MobileDevice.authorizeUnlock(activity, operatorPin); KioskController.finishUnlock(activity).getOrThrow() }
                        .onSuccess { onOperatorPin(""); onKioskExit() }
                        .onFailure { onError(it.message.orEmpty()) }
                    onPinValidating(false)
                }
            }, Modifier.fillMaxWidth().testTag("unlockCode"), enabled = !pinValidating) { Text(tr("Unlock with server code", "ปลดล็อกด้วยรหัสจาก Server")) }
            TextButton(onSync, enabled = !pinValidating) { Text(tr("Sync device", "ซิงก์เครื่อง")) }
        }
        else -> LiveApp(
            kioskActive = kioskActive,
            onSignIn = {
                val now = System.currentTimeMillis()
                if (kioskActive && now - ownerTapTime < OWNER_TAP_MILLIS) onOwnerPin()
                onOwnerTapTime(now)
            },
            onUpdateLater = onOwnerPin,
            notification = notificationRequest,
            onNotificationConsumed = { onNotificationNavigation(null) },
        )
    }
}

@Composable
private fun KioskPanel(
    title: String, name: String, pinVersion: Int, pin: String, onPin: (String) -> Unit, error: String,
    actions: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(name, color = UiMuted)
        if (pinVersion > 0) Text(tr("Managed PIN version $pinVersion", "PIN ที่จัดการ เวอร์ชัน $pinVersion"), color = UiMuted)
        OutlinedTextField(
            pin, onPin, Modifier.fillMaxWidth().testTag("kioskPin"),
            label = { Text(tr("Admin PIN", "PIN ผู้ดูแล")) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            visualTransformation = PasswordVisualTransformation(),
        )
        actions()
        if (error.isNotBlank()) Text(error, color = UiDanger)
    }
}

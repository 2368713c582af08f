/*
 * Fills the settings card body, in this order: the name as a bold heading, then the device's
 * manufacturer, model and Android release from Build. After those come the session user, role and
 * shop, the kiosk lock state with the policy's description, and the last device sync time. It
 * expects to run inside a column scope, which SettingsCardItem supplies from CardPanel.
 */
package com.welnelor.batterymonitoring.ui

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.welnelor.batterymonitoring.KioskPolicy
import com.welnelor.batterymonitoring.MobileDevice
import com.welnelor.batterymonitoring.i18n.tr

internal class SettingsCardContent(
    private val name: String,
    private val vm: LiveViewModel,
    private val kiosk: Boolean,
    private val context: Context,
) {
    @Composable operator fun invoke(
        @Suppress("UNUSED_PARAMETER") columnScope: ColumnScope,
    ) {
        Text(name, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("${Build.MANUFACTURER} ${Build.MODEL} • Android ${Build.VERSION.RELEASE}")
        Text(
            "${tr(
                "Current user",
                "ผู้ใช้ปัจจุบัน",
            )}: ${vm.session?.username}",
        )
        // A blank shopLabel, for example "" or spaces, is shown as the "All authorized" label
        // instead.
        Text(
            "Role: ${vm.session?.role} • Shop: ${vm.session?.shopLabel?.ifBlank {
                tr(
                    "All authorized",
                    "ตามสิทธิ์ที่กำหนด",
                )
            }}",
        )
        // The kiosk flag chooses the label in both arguments passed to tr, so both language
        // variants always agree on locked or not locked.
        Text("${tr("Kiosk status", "สถานะล็อก")}: ${tr(if (kiosk) "Locked" else "Not locked", if (kiosk) "ล็อกอยู่" else "ไม่ได้ล็อก")}")
        Text(KioskPolicy.description(context))
        // The sync time is set in the smaller bodySmall style, below the other lines.
        Text("${tr("Last device sync", "รายงานเครื่องล่าสุด")}: ${readableTime(MobileDevice.lastSync(context))}", style = MaterialTheme.typography.bodySmall)
    }
}

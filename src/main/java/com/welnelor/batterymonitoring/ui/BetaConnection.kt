/*
 * Shows a tinted strip with one button that opens a dialog for choosing the beta server address.
 * The field starts from BetaServer.url(context). Confirming passes the typed text to
 * BetaServer.save; on success it relaunches MainActivity in a cleared task and finishes the
 * current activity, and on failure the exception's message is shown under the field until the text
 * is edited again.
 */
package com.welnelor.batterymonitoring.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.welnelor.batterymonitoring.BetaServer
import com.welnelor.batterymonitoring.MainActivity
import com.welnelor.batterymonitoring.i18n.tr

@Composable
fun BetaConnection() {
    val context = LocalContext.current
    var showDialog by remember { mutableStateOf(false) }
    // Read once and kept by remember, so Cancel leaves the edited text in place, and reopening the
    // dialog shows that text rather than the saved value.
    var url by remember { mutableStateOf(BetaServer.url(context)) }
    // Empty means no error; a failure whose message is null also ends up empty, so nothing is
    // shown for it.
    var error by remember { mutableStateOf("") }
    Surface(color = UiTeal.copy(alpha = .10f)) { Row(Modifier.fillMaxWidth().padding(horizontal=16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        TextButton(onClick = { showDialog = true }) { Text("Beta server connection") }
    } }
    if (showDialog) AlertDialog(
        onDismissRequest = { showDialog = false },
        confirmButton = { TextButton(onClick = {
            // Save the server, then restart the main screen in a fresh task
            runCatching { BetaServer.save(context, url) }.onSuccess {
                // CLEAR_TASK only takes effect together with NEW_TASK, which also lets this start
                // from a non-Activity context.
                context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                (context as? Activity)?.finish()
            }.onFailure { error = it.message.orEmpty() }
        }) { Text(tr("Use this server", "ใช้เซิร์ฟเวอร์นี้")) } },
        dismissButton = { TextButton(onClick = { showDialog = false }) { Text(tr("Cancel", "ยกเลิก")) } },
        title = { Text("Beta server") },
        text = { Column { OutlinedTextField(url, { url = it; error = "" }, label = { Text("Beta Google Auth") }, singleLine = true); Text(tr("USB: 127.0.0.1:5006 • Wi-Fi: computer LAN IP", "USB: 127.0.0.1:5006 • Wi-Fi: IP คอมในเครือข่าย")); if (error.isNotBlank()) Text(error, color = UiDanger) } },
    )
}

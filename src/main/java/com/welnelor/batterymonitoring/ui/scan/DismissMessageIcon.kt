/*
 * Supplies an 18 dp close icon, tinted with Muted, for dismissing a message.
 */
package com.welnelor.batterymonitoring.ui.scan

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welnelor.batterymonitoring.i18n.tr

/**
 * Unlike the row-scoped labels, it has no receiver, and it carries its own description from tr
 * because no text sits beside it.
 */
internal val DismissMessageIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.Close,
        contentDescription = tr("Dismiss message", "ปิดข้อความ"),
        modifier = Modifier.size(18.dp),
        tint = Muted,
    )
}

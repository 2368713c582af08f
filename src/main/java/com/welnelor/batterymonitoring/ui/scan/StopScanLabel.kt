/*
 * Builds a stop label from a 22 dp stop-circle icon, the largest icon among these labels, then a 6
 * dp gap and text from tr.
 */
package com.welnelor.batterymonitoring.ui.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welnelor.batterymonitoring.i18n.tr

/**
 * A null description leaves the icon out of accessibility output, so only the Text is read.
 */
internal val StopScanLabel: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Rounded.StopCircle,
        contentDescription = null,
        modifier = Modifier.size(22.dp),
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(tr("Stop", "หยุด"))
}

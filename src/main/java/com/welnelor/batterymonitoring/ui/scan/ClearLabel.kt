/*
 * Builds a clear-action label from an 18 dp reset icon, a 4 dp gap, and then text from tr given
 * English and Thai wording.
 */
package com.welnelor.batterymonitoring.ui.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welnelor.batterymonitoring.i18n.tr

/**
 * The icon's description is null, so accessibility services skip it and read only the Text, which
 * already names the action.
 */
internal val ClearLabel: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Rounded.RestartAlt,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(tr("Clear", "ล้างข้อมูล"))
}

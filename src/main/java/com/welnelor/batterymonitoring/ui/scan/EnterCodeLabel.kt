/*
 * Builds the enter-code label from a 20 dp keyboard icon, a 6 dp gap, and then text from tr, so
 * its icon and gap are larger than the edit and clear labels' 18 dp and 4 dp.
 */
package com.welnelor.batterymonitoring.ui.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welnelor.batterymonitoring.i18n.tr

/**
 * A null icon description keeps screen readers on the Text alone, which names the action in the
 * chosen language.
 */
internal val EnterCodeLabel: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Rounded.Keyboard,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(tr("Enter code", "กรอกรหัส"))
}

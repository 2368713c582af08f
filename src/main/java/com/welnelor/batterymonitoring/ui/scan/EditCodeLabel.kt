/*
 * Builds an edit label from an 18 dp pencil icon, a 4 dp gap, and then text from tr given English
 * and Thai wording.
 */
package com.welnelor.batterymonitoring.ui.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welnelor.batterymonitoring.i18n.tr

/**
 * The RowScope receiver lets it be passed directly as the content of a Row-based slot such as a
 * Material3 Button; the icon is decorative, with a null description.
 */
internal val EditCodeLabel: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Rounded.Edit,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(tr("Edit", "แก้ไข"))
}

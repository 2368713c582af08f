/*
 * Builds a scan-again label from an 18 dp camera icon, a 6 dp gap, and then text from tr given
 * English and Thai wording.
 */
package com.welnelor.batterymonitoring.ui.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welnelor.batterymonitoring.i18n.tr

/**
 * As a stored lambda rather than a function, it can be handed straight to a slot parameter; the
 * icon stays unannounced because the text already names the action.
 */
internal val ScanAgainLabel: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Rounded.PhotoCamera,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(tr("Scan again", "สแกนใหม่"))
}

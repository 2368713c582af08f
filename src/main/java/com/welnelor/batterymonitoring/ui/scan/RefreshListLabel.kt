/*
 * Supplies a text-only row-scoped label for refreshing a list, with English and Thai wording
 * passed to tr.
 */
package com.welnelor.batterymonitoring.ui.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welnelor.batterymonitoring.i18n.tr

internal val RefreshListLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Refresh list", "รีเฟรชรายการ"))
}

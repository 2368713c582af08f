/*
 * Supplies a text-only row-scoped label for the change-battery action, with English and Thai
 * wording passed to tr.
 */
package com.welnelor.batterymonitoring.ui.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welnelor.batterymonitoring.i18n.tr

internal val ChangeBatteryLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Change battery", "เปลี่ยนแบตที่เลือก"))
}

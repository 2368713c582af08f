/*
 * Emits one muted lazy-list line that reports how many batteries have old or missing data. The
 * count is printed as given, with no singular wording for one.
 */
package com.welnelor.batterymonitoring.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welnelor.batterymonitoring.i18n.tr

class OldDataLabel(private val old: Int) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            tr("${old} batteries with old or missing data", "${old} ลูกมีข้อมูลเก่าหรือขาดหาย"),
            color = UiMuted
        )
    }
}

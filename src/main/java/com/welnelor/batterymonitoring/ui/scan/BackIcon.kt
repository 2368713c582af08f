/*
 * Supplies a back-arrow icon as row-scoped slot content; the auto-mirrored arrow flips direction
 * in right-to-left layouts.
 */
package com.welnelor.batterymonitoring.ui.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.welnelor.batterymonitoring.i18n.tr

/**
 * The spoken description comes from tr, given English and Thai text.
 */
internal val BackIcon: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = tr("Back", "ย้อนกลับ"),
    )
}

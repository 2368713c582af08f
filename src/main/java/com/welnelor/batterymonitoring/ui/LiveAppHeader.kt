/*
 * Draws the top-bar title row: a tappable brand icon that calls onAdminTap, a bold title chosen
 * from the settings and vehicles flags, and a subtitle built from the session's account fields.
 * The flags are only read here, so the title follows whatever code toggles them.
 */
package com.welnelor.batterymonitoring.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welnelor.batterymonitoring.R
import com.welnelor.batterymonitoring.data.LiveSession
import com.welnelor.batterymonitoring.i18n.tr

internal class LiveAppHeader(
    private val onAdminTap: () -> Unit,
    private val account: LiveSession,
    private val settings: MutableState<Boolean>,
    private val vehicles: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 32dp brand image is the only element here that calls onAdminTap when tapped.
            Image(
                painter = painterResource(R.drawable.ic_battery_brand),
                contentDescription = null,
                modifier = Modifier.size(32.dp).clickable(onClick = onAdminTap),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the column the Row's width left after the icon and 10dp spacer, so
            // long text ellipsizes instead of overflowing.
            Column(Modifier.weight(1f)) {
                // Settings wins when both flags are true; with neither set, the fixed app name
                // shows without going through tr.
                Text(
                    if (settings.value) tr("Settings", "การตั้งค่า")
                    else if (vehicles.value) tr("Vehicles", "รายการรถ") else "Battery Monitoring",
                    fontWeight = FontWeight.Bold,
                    fontSize = 17.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Non-blank account details joined into one subtitle line
                val subtitle = listOf(account.username, account.role, account.shopLabel)
                    .filter { value -> value.isNotBlank() }
                    .joinToString(" · ")
                // With username u1, blank role and shop S this shows "u1 · S"; if all three are
                // blank the line is empty.
                Text(
                    subtitle,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

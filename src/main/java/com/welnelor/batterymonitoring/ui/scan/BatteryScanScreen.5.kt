package com.welnelor.batterymonitoring.ui.scan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnelor.batterymonitoring.R

/**
 * These colours are private to this file and shared by the card.
 */
private val Ink = Color(0xFF102C48)
private val Teal = Color(0xFF007D70)
private val Mint = Color(0xFFE5F3EE)

/** Card showing a labelled value with a note and a scan button. */
@Composable
private fun CodeCard(
    label: String,
    value: String,
    note: String,
    icon: ImageVector,
    enabled: Boolean,
    onScan: () -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = Mint,
    ) {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is only decoration, so screen readers skip it and read the label next
                // to it instead.
                Icon(icon, contentDescription = null, tint = Teal)
                Spacer(Modifier.width(8.dp))
                Text(label, color = Teal)
            }

            Text(value, color = Ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(note, color = Teal, fontSize = 13.sp)

            // Zero padding lines the button text up with the label and value above, instead of the
            // default button inset. When enabled is false, onScan is never called.
            TextButton(onClick = onScan, enabled = enabled, contentPadding = PaddingValues(0.dp)) {
                Text(stringResource(R.string.scan_code))
                Spacer(Modifier.width(6.dp))
                Icon(Icons.Rounded.ArrowForward, contentDescription = null)
            }
        }
    }
}

@Composable
private fun ScanError(message: String) {
    Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFFFFEDEA)) {
        // Top alignment keeps the icon beside the first line when a long message wraps onto
        // several lines.
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
            Icon(
                Icons.Rounded.ErrorOutline,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color(0xFFB12C32),
            )
            Spacer(Modifier.width(10.dp))
            // UI tests find the error text by this tag, so renaming it breaks any test that looks
            // it up.
            Text(message, modifier = Modifier.testTag("scanError"), color = Color(0xFF9F2630), fontSize = 13.sp)
        }
    }
}

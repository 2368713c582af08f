package com.welnelor.batterymonitoring.ui.scan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnelor.batterymonitoring.i18n.tr
import com.welnelor.batterymonitoring.ui.ExchangeFeedback
import com.welnelor.batterymonitoring.ui.readableTime

private val Ink = Color(0xFF102C48)
private val Teal = Color(0xFF007D70)
private val Muted = Color(0xFF63798A)
private val Mint = Color(0xFFE5F3EE)

// Card shown after a scan exchange: status line, vehicle/battery or error message,
// receipt details, an optional refresh warning and a dismiss button.
@Composable
private fun FeedbackCard(feedback: ExchangeFeedback, onDismiss: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = if (feedback.success) Mint else Color(0xFFFFEDEA),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The Row aligns to the top, so the 5dp offset lines the icon up with the bold status
            // line. No content description, because that line already states the outcome.
            Icon(
                if (feedback.success) Icons.Rounded.CheckCircle else Icons.Rounded.ErrorOutline,
                null,
                tint = if (feedback.success) Teal else Color(0xFFB12C32),
                modifier = Modifier
                    .padding(top = 5.dp)
                    .size(22.dp),
            )
            Spacer(Modifier.width(10.dp))
            // Weight lets long vehicle or error text wrap inside the remaining width instead of
            // pushing the dismiss button off the card.
            Column(Modifier.weight(1f)) {
                Text(
                    tr(
                        if (feedback.success) "Saved • ready for the next vehicle" else "There was a problem saving",
                        if (feedback.success) "บันทึกสำเร็จ • พร้อมสแกนรถคันถัดไป" else "พบปัญหาขณะบันทึก",
                    ),
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                    color = Ink,
                )
                // On failure the vehicle/battery pair is replaced by the error message, never
                // shown together.
                Text(
                    if (feedback.success) "${feedback.vehicle}  ←  ${feedback.battery}" else feedback.message,
                    fontSize = 12.sp,
                    color = Muted,
                )
                // Receipt lines depend only on a receipt being present, not on success.
                feedback.receipt?.let { savedReceipt ->
                    Text(
                        tr("Receipt #${savedReceipt.id}", "ใบยืนยัน #${savedReceipt.id}"),
                        fontSize = 12.sp,
                        color = Teal,
                    )
                    Text(readableTime(savedReceipt.savedAt), fontSize = 11.sp, color = Muted)
                }
                // The warning can appear alongside either outcome.
                feedback.refreshWarning?.let {
                    Text(it, fontSize = 12.sp, color = Color(0xFF95630D))
                }
            }
            // No end padding on the Row, so this 44dp button supplies the right-hand spacing and a
            // finger-sized touch target.
            IconButton(onClick = onDismiss, modifier = Modifier.size(44.dp)) {
                Icon(
                    Icons.Rounded.Close,
                    contentDescription = tr("Dismiss", "ปิดการแจ้งเตือน"),
                )
            }
        }
    }
}

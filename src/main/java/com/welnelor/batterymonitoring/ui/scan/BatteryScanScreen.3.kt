package com.welnelor.batterymonitoring.ui.scan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Ink    = Color(0xFF102C48)
private val Muted  = Color(0xFF63798A)

// Draws a stage's title and subtitle stacked in a column.
@Composable
private fun StageTitle(title: String, subtitle: String) {
    // Spacing of 5dp falls only between title and subtitle, not around them.
    Column(
        horizontalAlignment   = Alignment.Start,
        verticalArrangement   = Arrangement.spacedBy(5.dp)
    ) {
        Text(
            text       = title,
            color      = Ink,
            fontSize   = 25.sp,
            fontWeight = FontWeight.Bold
        )
        // Line height of 18sp keeps a wrapped subtitle's lines evenly spaced; the title leaves its
        // own unset.
        Text(
            text       = subtitle,
            color      = Muted,
            fontSize   = 13.sp,
            lineHeight = 18.sp
        )
    }
}

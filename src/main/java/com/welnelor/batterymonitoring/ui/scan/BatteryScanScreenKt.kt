package com.welnelor.batterymonitoring.ui.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnelor.batterymonitoring.i18n.tr

/**
 * Does nothing while a submission is in flight, so a repeated tap cannot start a second scan. When
 * it does run, onBeforeAction always runs before the view model scans.
 */
private fun startCameraScan(
    isSubmitting: Boolean,
    onBeforeAction: () -> Unit,
    viewModel: BatteryScanViewModel,
    step: ScanStep,
) {
    if (!isSubmitting) {
        onBeforeAction()
        viewModel.scan(step)
    }
}

/**
 * Ignored while submitting. Any shown error is dismissed before scannedValue is set, so the new
 * input does not appear alongside an error from an earlier attempt.
 */
private fun submitManualScan(
    isSubmitting: Boolean,
    onBeforeAction: () -> Unit,
    viewModel: BatteryScanViewModel,
    scannedValue: MutableState<String?>,
    step: ScanStep,
) {
    if (!isSubmitting) {
        onBeforeAction()
        viewModel.dismissError()
        scannedValue.value = step.name
    }
}

/**
 * Resets the input to null and dismisses any error, so the screen returns to its no-input,
 * no-error state.
 */
private fun clearErrorAndInput(
    viewModel: BatteryScanViewModel,
    scannedValue: MutableState<String?>,
) {
    scannedValue.value = null
    viewModel.dismissError()
}

/**
 * The header and footer take their natural height, and the camera view gets all remaining height
 * through weight(1f).
 */
@Composable
private fun CameraScanContent(
    step: ScanStep,
    instructions: String,
    enabled: Boolean,
    onCodeScanned: (String) -> Unit,
    onTapScan: () -> Unit,
    onManualInput: () -> Unit,
    onEditVehicle: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF081B24))
            .testTag("batteryScanScreen"),
    ) {
        // Header row with the step title and, for the battery step, the edit-vehicle action
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Weight makes the title column take the leftover width, so the edit-vehicle button
            // keeps its full size next to a long title.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (step == ScanStep.VEHICLE) {
                        tr("1 · Scan vehicle", "1 · สแกนรถ")
                    } else {
                        tr("2 · Scan battery", "2 · สแกนแบต")
                    },
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // A blank string adds no row. Limiting the text to one line with an ellipsis keeps
                // the header height the same whatever the text length.
                if (instructions.isNotBlank()) {
                    Text(
                        text = instructions,
                        color = Color(0xFFB8DAD4),
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Shown only on the battery step, so the vehicle can be changed after it has been
            // scanned.
            if (step == ScanStep.BATTERY) {
                OutlinedButton(
                    onClick = onEditVehicle,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("editVehicle"),
                    enabled = enabled,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                ) {
                    Text(editVehicleLabel())
                }
            }
        }

        // Embedded CameraView
        EmbeddedCameraView(
            onCodeScanned = onCodeScanned,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
        )

        // Footer controls
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shares the row equally with the primary button and is gated by the same enabled flag
            // as the edit-vehicle action.
            OutlinedButton(
                onClick = onManualInput,
                modifier = Modifier.weight(1f).heightIn(min = 52.dp).testTag("manualScanInput"),
                enabled = enabled,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) {
                Text(manualInputLabel(), fontWeight = FontWeight.Bold)
            }

            Button(
                onClick = onTapScan,
                modifier = Modifier.weight(1f).heightIn(min = 52.dp).testTag("primaryScanAction"),
                enabled = false,
                shape = RoundedCornerShape(14.dp),
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) {
                Text(primaryActionLabel(), fontWeight = FontWeight.Bold)
            }
        }
    }
}

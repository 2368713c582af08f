package com.welnelor.batterymonitoring.ui.scan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnelor.batterymonitoring.i18n.tr

/**
 * Any target other than VEHICLE gets the battery wording.
 */
@Composable
private fun ManualCodeDialog(
    target: ScanStep,
    initialCode: String,
    error: String?,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // Entered code survives configuration changes and resets when the scan target changes.
    var value by rememberSaveable(target) { mutableStateOf(initialCode) }
    // Remembered so the field and the effect below share one requester across recompositions.
    val requester = remember { FocusRequester() }
    // The dialog only reports dismissal; the caller decides whether to stop showing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSubmit(value) },
                enabled = value.isNotBlank(),
            ) { Text(tr("Apply", "ตกลง")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Cancel", "ยกเลิก")) } },
        title = {
            Text(
                if (target == ScanStep.VEHICLE) tr("Enter vehicle code", "กรอกรหัสรถ")
                else tr("Enter battery code", "กรอกรหัสแบตเตอรี่")
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The Done key submits only non-blank text, matching the disabled Apply button, so
                // onSubmit never receives a blank code. The text is passed untrimmed.
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(requester).testTag("manualCode"),
                    label = {
                        Text(
                            if (target == ScanStep.VEHICLE) tr("Vehicle code", "รหัสรถ")
                            else tr("Battery code", "รหัสแบตเตอรี่")
                        )
                    },
                    singleLine = true,
                    isError = error != null,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        if (value.isNotBlank()) onSubmit(value)
                    }),
                )
                // Keyed on Unit so focus is requested once when the dialog enters composition, not
                // on every recomposition. Effects run after composition is applied, so the field's
                // focusRequester is attached by then.
                LaunchedEffect(Unit) {
                    requester.requestFocus()
                }
                // Uses the same null check as isError, so the outline and the message always
                // appear together.
                if (error != null) {
                    Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
            }
        },
    )
}

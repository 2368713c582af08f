/*
 * A text button opens a language dialog where each option applies its language code through
 * AppLanguage.choose, re-runs BatteryAlertNotifier.ensureChannel, then closes the dialog through
 * the caller's onDismiss. LanguageButton owns the open or closed state in a remembered flag.
 * LanguagePicker only reports dismissal, so another caller could host the same picker with its own
 * state.
 */
package com.welnelor.batterymonitoring.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welnelor.batterymonitoring.alerts.BatteryAlertNotifier
import com.welnelor.batterymonitoring.i18n.AppLanguage

@Composable
fun LanguageButton(enabled: Boolean = true) {
    // Remembered so the dialog stays open across recompositions; it is cleared only through the
    // picker's onDismiss.
    var expanded by remember { mutableStateOf(false) }
    TextButton(
        onClick = { expanded = true },
        modifier = Modifier.testTag("languageSelector"),
        enabled = enabled,
    ) {
        Text("Language")
    }
    // Close, tapping outside and choosing an option all call this lambda, which clears the flag
    // and removes the dialog from composition.
    if (expanded) LanguagePicker(onDismiss = { expanded = false })
}

@Composable
fun LanguagePicker(onDismiss: () -> Unit) {
    // Read here because the option click handlers run outside composition and cannot read
    // LocalContext themselves.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Language") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each pair is a language code passed to AppLanguage.choose and its shown label;
                // the code also builds the test tag, for example language_en.
                listOf("en" to "English", "th" to "\u0E44\u0E17\u0E22").forEach { (code, label) ->
                    OutlinedButton(
                        onClick = {
                            // Apply the language, refresh the alert channel, then close.
                            AppLanguage.choose(context, code)
                            BatteryAlertNotifier.ensureChannel(context)
                            onDismiss()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .testTag("language_$code"),
                    ) {
                        // With onClick set to null the radio only shows state, so taps reach the
                        // surrounding button; it is selected when AppLanguage.code equals this
                        // option's code.
                        RadioButton(
                            selected = AppLanguage.code == code,
                            onClick = null,
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(label)
                    }
                }
            }
        },
    )
}

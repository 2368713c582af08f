/*
 * Draws the sign-in screen for the battery monitoring app and passes its inputs to a
 * LiveViewModel. When the screen opens it asks the view model to check for an update. As the user
 * types, the username and password live in local Compose state. Signing in, retrying a restore,
 * the busy flag, the update offer and the error text all come from the view model's state. While
 * vm.busy is true, every input on the screen is disabled.
 */
package com.welnelor.batterymonitoring.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnelor.batterymonitoring.R
import com.welnelor.batterymonitoring.i18n.tr

/**
 * Fixed palette used by the screen's text and by the charge tint.
 */
private val Green = Color(0xFF007D70)
private val Navy = Color(0xFF102C48)
private val Red = Color(0xFFE8354D)
private val Muted = Color(0xFF667D94)

// Colour for a state-of-charge value: red at 20 % or below, orange at 40 % or below, green above.
private fun socTint(value: Double?): Color =
    if (value == null) Muted else if (value <= 20.0) Red else if (value <= 40.0) Color(0xFFE99621) else Green

/**
 * Formats a value with one decimal place and the unit appended, so fmt(12.34, "V") gives "12.3V".
 * A null value gives an em dash. String.format uses the default locale, so the decimal separator
 * can be a comma.
 */
private fun fmt(v: Double?, unit: String = ""): String = v?.let { "%.1f%s".format(it, unit) } ?: "\u2014"

/**
 * Each action the user can take is handed off: sign-in and restore-retry go to the view model, the
 * logo tap goes to onAdminTap, and the update link goes to onUpdate.
 */
@Composable
fun LiveLogin(vm: LiveViewModel, onAdminTap: () -> Unit, onUpdate: () -> Unit) {
    // The app always targets a fixed server — no editable URL field.
    val server = "https://updates.example/".trimEnd('/')
    // The username starts from the last one the view model remembers and is kept with
    // rememberSaveable, so it survives configuration changes. The password below uses plain
    // remember, so it is cleared when the activity is recreated.
    var username by rememberSaveable { mutableStateOf(vm.lastUsername) }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    // This requester is attached to the password field and used by the username field's Next
    // action, so the keyboard moves focus straight to the password.
    val passwordFocus = remember { FocusRequester() }
    // The Unit key means the check runs once when the screen enters composition, not on each
    // recomposition. Its result shows up later through vm.updateInfo.
    LaunchedEffect(Unit) { vm.checkUpdate(server) } // Auto-check on open.
    // verticalScroll comes before imePadding and padding, so the padded content scrolls as a whole
    // and the fields can be scrolled above the soft keyboard.
    Column(
        Modifier.fillMaxSize().background(Color(0xFFF1F8FB)).verticalScroll(rememberScrollState())
            .imePadding().padding(28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Language toggle.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Disabled while busy, so the language cannot change during a sign-in or retry.
            LanguageButton(enabled = !vm.busy)
        }
        Spacer(Modifier.height(16.dp))
        // Branded battery mark — tapping it calls onAdminTap.
        Image(
            painter = painterResource(R.drawable.ic_battery_brand),
            contentDescription = "Battery Monitoring",
            modifier = Modifier.size(106.dp).clickable { onAdminTap() },
        )
        Spacer(Modifier.height(20.dp))
        Text("Battery Monitoring", color = Navy, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("v0.10.1", color = Muted, fontSize = 12.sp)
        // The update link appears only once checkUpdate has filled in updateInfo. It shows that
        // update's version name.
        if (vm.updateInfo != null) {
            TextButton(onClick = onUpdate) { Text(tr("Update to ${vm.updateInfo!!.versionName}", "อัปเดตเป็น ${vm.updateInfo!!.versionName}")) }
        }
        Spacer(Modifier.height(22.dp))
        OutlinedTextField(
            username,
            { username = it },
            Modifier.fillMaxWidth().testTag("loginUsername"),
            enabled = !vm.busy,
            label = { Text(tr("Username", "ชื่อผู้ใช้")) },
            leadingIcon = { Icon(Icons.Rounded.Person, null) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = {
                passwordFocus.requestFocus()
            }),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        // Done on the keyboard signs in directly. The toggle in the trailing icon switches between
        // masked and plain text.
        OutlinedTextField(
            password,
            { password = it },
            Modifier.fillMaxWidth().testTag("loginPassword").focusRequester(passwordFocus),
            enabled = !vm.busy,
            label = { Text(tr("Password", "รหัสผ่าน")) },
            leadingIcon = { Icon(Icons.Rounded.Lock, null) },
            trailingIcon = {
                IconButton(onClick = { showPassword = !showPassword }) {
                    // The icon shows the action a tap would take: VisibilityOff while the password
                    // is visible, Visibility while it is masked.
                    Icon(
                        if (showPassword) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                        contentDescription = tr("Show or hide password", "แสดงหรือซ่อนรหัสผ่าน"),
                    )
                }
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = {
                if (username.isNotBlank() && password.isNotEmpty()) vm.login(server, username, password)
            }),
            singleLine = true,
            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
        )
        Spacer(Modifier.height(22.dp))
        // Enabled only when not busy, the username is not blank and the password is not empty.
        Button(
            { vm.login(server, username, password) },
            enabled = !vm.busy && username.isNotBlank() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(12.dp),
        ) {
            // While busy, a small white spinner replaces the label, so the button keeps its size.
            if (vm.busy) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White)
            else Text(tr("Sign in", "เข้าสู่ระบบ • Sign In"), fontWeight = FontWeight.Bold)
        }
        // Shown only when the view model flags that a restore can be retried. The retry itself is
        // handled by vm.retryRestore.
        if (vm.restoreRetry) {
            OutlinedButton(
                onClick = { vm.retryRestore() },
                enabled = !vm.busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(tr("Retry", "ลองอีกครั้ง")) }
        }
        // Any non-blank view-model message is shown in red under the buttons.
        if (vm.message.isNotBlank()) {
            Text(vm.message, color = Red, modifier = Modifier.padding(top = 14.dp))
        }
    }
}

/*
 * Renders the three-step battery swap flow on top of BatteryScanViewModel: vehicle, then battery,
 * then review. Each composition reads the model's draft and resolves it against the mapping
 * through ScanFlow.selection. Taps go back to the model as calls, or to the parent as onExchange.
 * While the model scans with its embedded camera, CameraScanContent replaces the whole form;
 * otherwise a scrolling body sits above a pinned action bar. One locked flag (busy, scanning or a
 * pending camera step) disables most actions, and the manual-entry dialog is driven by a saveable
 * step name held in this screen rather than in the model.
 */
package com.welnelor.batterymonitoring.ui.scan


import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.layout.RowScope
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material.icons.rounded.BatteryFull
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.EvStation
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welnelor.batterymonitoring.R
import com.welnelor.batterymonitoring.data.Mapping
import com.welnelor.batterymonitoring.i18n.tr
import com.welnelor.batterymonitoring.ui.ExchangeFeedback
import com.welnelor.batterymonitoring.ui.readableTime

private val Ink = Color(0xFF102C48)
private val Teal = Color(0xFF007D70)
/**
 * Internal rather than private, so other files of this module can reuse the same colour.
 */
internal val Muted = Color(0xFF63798A)
private val Mint = Color(0xFFE5F3EE)

// Step-by-step battery swap: scan the vehicle, scan the new battery, then review and confirm.
@Composable
fun BatteryScanScreen(
    mapping: Mapping,
    account: String,
    busy: Boolean,
    feedback: ExchangeFeedback?,
    onDismissFeedback: () -> Unit,
    onRefresh: () -> Unit,
    onExchange: (vehicle: String, battery: String, acknowledge: () -> Unit) -> Unit,
    error: String = "",
    model: BatteryScanViewModel = viewModel(),
) {
    // SideEffect runs after each successful composition, so the model is re-bound with the latest
    // account and mapping whenever either changes. The draft read on the next line in the same
    // pass comes from before this bind call.
    SideEffect { model.bind(account, mapping) }
    val draft = model.draft
    // Derived fresh on every composition rather than stored, so a refreshed mapping can turn a
    // previously ready selection into a not-ready one. The review step, stepReady and targetStep
    // below all react to that.
    val selection = ScanFlow.selection(draft, mapping)
    // locked gates camera(), manual() and most buttons. The primary button checks busy instead, so
    // it stays tappable during a scan and can stop it.
    val locked = busy || model.scanning || model.pendingCameraStep != null
    val haptics = LocalHapticFeedback.current
    val contentScroll = rememberScrollState()
    // Seeded with the model's count at first composition and re-created when a different model
    // instance arrives. It is the baseline the haptic effect compares against.
    val lastAcceptedCount = remember(model) { mutableIntStateOf(model.acceptedCount) }
    // Scroll back to the top whenever the step changes.
    LaunchedEffect(draft.step) { contentScroll.scrollTo(0) }
    // Holds the step's enum name rather than the enum, and rememberSaveable keeps it across
    // recreation. Null means the manual dialog is closed; the name is turned back into a ScanStep
    // with valueOf where the dialog is shown.
    val manualStep = rememberSaveable { mutableStateOf<String?>(null) }

    // Camera start used by the code cards and the primary button. It is ignored while locked, and
    // it clears the parent's feedback card before asking the model to scan the given step.
    fun camera(step: ScanStep) {
        if (locked) return
        onDismissFeedback()
        model.scan(step)
    }

    // Opens the manual dialog for the given step. The model error is cleared first, because the
    // dialog displays model.error and would otherwise open with the message from an earlier
    // attempt.
    fun manual(step: ScanStep) {
        if (locked) return
        onDismissFeedback()
        model.dismissError()
        manualStep.value = step.name
    }

    // Stops the camera when this screen leaves composition or a different model instance is
    // supplied, so the camera is not left running once the screen is gone.
    DisposableEffect(model) { onDispose { model.stopCamera() } }
    // While scanning, back stops the camera instead of leaving the screen. This handler and the
    // step-back handler below need opposite values of model.scanning, so at most one of them is
    // enabled at a time.
    BackHandler(model.scanning) { model.stopCamera() }
    LaunchedEffect(model.acceptedCount) {
        if (model.acceptedCount > lastAcceptedCount.intValue) {
            // Vibrate only when a new code was accepted, not for the initial count.
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        // The baseline is updated even when the count did not rise, so a drop followed by a new
        // accept is measured from the lower value and still vibrates.
        lastAcceptedCount.intValue = model.acceptedCount
    }

    // Back moves a stage back only on the battery or review step, and only while no save, scan or
    // manual dialog is active. On the vehicle step the event falls through to whatever handler
    // sits outside this screen.
    BackHandler(
        draft.step != ScanStep.VEHICLE &&
            !busy && !model.scanning && manualStep.value == null,
    ) {
        model.back()
    }

    // The full-screen camera view replaces the form only when the model scans with its embedded
    // camera. A scan without it keeps the form visible, merely locked.
    if (model.scanning && model.usesEmbeddedCamera) {
        // The manual callback sends the vehicle step to the vehicle dialog and any other step to
        // the battery dialog, after stopping the camera and clearing both error sources. The
        // edit-vehicle callback stops the camera before moving the draft back to the vehicle step.
        CameraScanContent(
            step = draft.step,
            instructions = selection.vehicle?.name.orEmpty(),
            enabled = !busy,
            onCodeScanned = model::decoded,
            onTapScan = model::stopCamera,
            onManualInput = {
                model.stopCamera()
                model.dismissError()
                onDismissFeedback()
                manualStep.value = if (draft.step == ScanStep.VEHICLE) ScanStep.VEHICLE.name else ScanStep.BATTERY.name
            },
            onEditVehicle = {
                model.stopCamera()
                model.go(ScanStep.VEHICLE)
            },
            frontCamera = model.frontCamera,
        )
    } else {
        // Form layout: a fixed title and step indicator, a scrolling body that takes the remaining
        // height through weight(1f), and an action bar pinned below it that never scrolls away.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF3F7F8))
                .testTag("batteryScanScreen"),
        ) {
            Text(
                tr("Battery swap", "เปลี่ยนแบต"),
                modifier = Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 6.dp),
                color = Ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            ScanSteps(draft.step)
            // This column owns contentScroll, the state the step-change effect resets to the top.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(contentScroll).padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Spacer(Modifier.height(2.dp))
                // Parent feedback and the parent error appear above the model's own error and
                // camera notice, so two separate error cards can be visible at once.
                if (feedback != null) FeedbackCard(feedback, onDismissFeedback)
                if (error.isNotBlank()) ScanError(error)
                // With no vehicles nothing can be scanned. The primary button is disabled for the
                // same condition, leaving only the refresh, which is itself blocked while locked.
                if (mapping.vehicles.isEmpty()) {
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = Color(0xFFFFF0D9),
                    ) {
                        NoVehiclesContent(onRefresh = onRefresh, enabled = !locked)
                    }
                }
                // Summary of the chosen vehicle on the battery step, shown only while it still
                // resolves in the mapping. Replacing it calls clearVehicle on the model.
                if (draft.step == ScanStep.BATTERY && selection.vehicle != null) {
                    Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
                        ReadyBatteryContent(
                            selection = selection,
                            enabled = !locked,
                            onReplaceVehicle = model::clearVehicle,
                        )
                    }
                }
                model.error?.let { ScanError(it) }
                model.cameraNotice?.let {
                    Text(
                        it,
                        color = Muted,
                        fontSize = 12.sp,
                    )
                }

                when (draft.step) {
                    ScanStep.VEHICLE -> {
                        StageTitle(
                            tr("Scan the vehicle", "เริ่มจากสแกนรถ"),
                            tr("Point the camera at the vehicle barcode or QR code.", "เล็งกล้องที่บาร์โค้ดหรือ QR Code บนรถ"),
                        )
                        val vehicle = selection.vehicle
                        // With no resolved vehicle the guide is shown. Once a vehicle resolves,
                        // its name and shop appear with a rescan action that goes through
                        // camera(), so that action respects locked.
                        if (vehicle == null) {
                            ScanGuide(
                                targetIcon = Icons.Rounded.LocalShipping,
                                label = tr("Vehicle code", "รหัสรถ"),
                            )
                        } else {
                            CodeCard(
                                label = tr("Selected vehicle", "รถที่สแกน"),
                                value = vehicle.name,
                                note = vehicle.shop,
                                icon = Icons.Rounded.LocalShipping,
                                enabled = !locked,
                                onScan = { camera(ScanStep.VEHICLE) },
                            )
                        }
                    }

                    ScanStep.BATTERY -> {
                        StageTitle(
                            tr("Scan the new battery", "สแกนแบตลูกใหม่"),
                            tr("Scan a battery ready to install on this vehicle.", "เลือกแบตที่พร้อมนำไปติดตั้งบนรถ"),
                        )
                        Surface(shape = RoundedCornerShape(12.dp), color = Mint) {}
                        // The battery card appears only when selection.ready is true. The non-null
                        // assertion below relies on ready implying an incoming battery and throws
                        // otherwise.
                        if (!selection.ready) {
                            ScanGuide(
                                targetIcon = Icons.Rounded.BatteryFull,
                                label = tr("Battery code", "รหัสแบตเตอรี่"),
                            )
                        } else {
                            val incoming = selection.incoming!!
                            CodeCard(
                                label = tr("Selected battery", "แบตที่สแกน"),
                                value = incoming.battery,
                                note = tr("Ready to install • Charge ST.", "พร้อมติดตั้ง • Charge ST."),
                                icon = Icons.Rounded.BatteryFull,
                                enabled = !locked,
                                onScan = { camera(ScanStep.BATTERY) },
                            )
                        }
                        // joinToString uses its default comma-and-space separator, and ifBlank
                        // covers an empty list. Previous batteries A1 and A2 give "Current
                        // battery: A1, A2"; no previous battery gives "Current battery: None".
                        Text(
                            tr(
                                "Current battery: " + selection.previous.joinToString { it.battery }.ifBlank { "None" },
                                "แบตเดิม: " + selection.previous.joinToString { it.battery }.ifBlank { "ไม่มีแบตติดตั้ง" },
                            ),
                            color = Muted,
                            fontSize = 12.sp,
                        )
                    }

                    ScanStep.REVIEW -> {
                        StageTitle(
                            tr("Review the swap", "ตรวจสอบก่อนยืนยัน"),
                            tr("Check the vehicle and battery codes before saving.", "ตรวจรหัสรถและแบตให้ตรงกับหน้างาน"),
                        )
                        // The review card is drawn only while the selection is still ready. If a
                        // mapping change broke it, the warning below is shown instead and the
                        // primary button falls back to scanning.
                        if (selection.ready) {
                            Surface(shape = RoundedCornerShape(20.dp), color = Mint) {
                                Column(
                                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Icon(Icons.Rounded.LocalShipping, null, tint = Teal)
                                        Spacer(Modifier.width(8.dp))
                                        Text(
                                            selection.vehicle!!.name,
                                            modifier = Modifier.weight(1f),
                                            color = Ink,
                                            fontSize = 20.sp,
                                            fontWeight = FontWeight.Bold,
                                        )
                                        // Jumps straight to the vehicle step through go(); the
                                        // change-battery button further down does the same for the
                                        // battery step. Both are disabled while locked.
                                        IconButton(
                                            onClick = { model.go(ScanStep.VEHICLE) },
                                            enabled = !locked,
                                            content = DismissMessageIcon,
                                        )
                                    }
                                    HorizontalDivider(color = Color(0xFFC8E3D9))
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Icon(Icons.Rounded.BatteryFull, null, tint = Teal)
                                        Spacer(Modifier.width(8.dp))
                                        Text(tr("New battery", "แบตที่จะติดตั้ง"), color = Teal, fontWeight = FontWeight.Medium)
                                        Spacer(Modifier.weight(1f))
                                        Icon(Icons.Rounded.CheckCircle, tr("Ready to install", "พร้อมติดตั้ง"), tint = Teal)
                                    }
                                    // Tagged reviewBattery, this is the same battery code the
                                    // primary button passes to onExchange.
                                    Text(
                                        selection.incoming!!.battery,
                                        modifier = Modifier.testTag("reviewBattery"),
                                        color = Ink,
                                        fontSize = 30.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    Text(tr("Ready to install from Charge ST.", "พร้อมติดตั้งจาก Charge ST."), color = Teal, fontSize = 13.sp)
                                    TextButton(
                                        onClick = { model.go(ScanStep.BATTERY) },
                                        enabled = !locked,
                                        contentPadding = PaddingValues(0.dp),
                                        content = ChangeBatteryLabel,
                                    )
                                }
                            }
                            Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(Icons.Rounded.EvStation, null, tint = Muted)
                                    Spacer(Modifier.width(12.dp))
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(tr("Old battery returns to charge", "แบตเดิมกลับจุดชาร์จ"), color = Muted, fontSize = 12.sp)
                                        // Same joining rule as on the battery step, with a
                                        // different fallback text when the vehicle has no battery
                                        // installed.
                                        val previousText = selection.previous
                                            .joinToString { it.battery }
                                            .ifBlank { tr("No battery installed", "รถคันนี้ยังไม่มีแบต") }
                                        Text(previousText, color = Ink, fontWeight = FontWeight.Bold)
                                    }
                                    // The destination tag appears only when at least one old
                                    // battery exists to return.
                                    if (selection.previous.isNotEmpty()) Text("Charge ST.", color = Teal, fontSize = 12.sp)
                                }
                            }
                        } else {
                            Text(
                                tr(
                                    "The vehicle or battery availability changed. Scan again before confirming.",
                                    "รายการรถหรือแบตเปลี่ยนแล้ว กรุณาสแกนใหม่ก่อนยืนยัน",
                                ),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                }

                Spacer(Modifier.height(6.dp))
            }

            Surface(color = Color.White, shadowElevation = 8.dp) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                ) {
                    // The vehicle step needs only a resolved vehicle, while the battery and review
                    // steps both need the full ready selection.
                    val stepReady = when (draft.step) {
                        ScanStep.VEHICLE -> selection.vehicle != null
                        else -> selection.ready
                    }
                    // targetStep is the step that the camera and manual entry act on. It falls
                    // back to the vehicle step whenever the vehicle no longer resolves. For
                    // example, on review after a refresh dropped the vehicle, targetStep is
                    // VEHICLE even though the draft is still on review.
                    val targetStep = if (draft.step == ScanStep.VEHICLE || selection.vehicle == null) {
                        ScanStep.VEHICLE
                    } else {
                        ScanStep.BATTERY
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // No back button on the first step, matching the back handler, which is
                        // also disabled there.
                        if (draft.step != ScanStep.VEHICLE) {
                            OutlinedButton(
                                onClick = { model.back() },
                                modifier = Modifier.heightIn(min = 60.dp).testTag("previousScanStep"),
                                shape = RoundedCornerShape(16.dp),
                                enabled = !locked,
                                contentPadding = PaddingValues(horizontal = 14.dp),
                                content = BackIcon,
                            )
                        }
                        // Branches run in order: a running scan is stopped, a ready review sends
                        // the exchange, an unready step opens the camera, and otherwise the draft
                        // advances. On review with a selection no longer ready, stepReady is
                        // false, so the tap opens the camera for targetStep instead of saving.
                        Button(
                            onClick = {
                                if (model.scanning) {
                                    model.stopCamera()
                                } else if (draft.step == ScanStep.REVIEW && selection.ready) {
                                    // The parent receives the resolved vehicle name and battery
                                    // code, plus model::clear as the acknowledge callback it can
                                    // call to reset the draft.
                                    onExchange(
                                        selection.vehicle!!.name,
                                        selection.incoming!!.battery,
                                        model::clear,
                                    )
                                } else if (!stepReady) {
                                    camera(targetStep)
                                } else if (draft.step == ScanStep.VEHICLE) {
                                    model.go(ScanStep.BATTERY)
                                } else {
                                    // Reached only on the battery step with a ready selection,
                                    // because both review cases are taken by the earlier branches.
                                    model.go(ScanStep.REVIEW)
                                }
                            },
                            modifier = Modifier.weight(1f).heightIn(min = 60.dp).testTag("primaryScanAction"),
                            shape = RoundedCornerShape(16.dp),
                            enabled = !busy && mapping.vehicles.isNotEmpty(),
                        ) {
                            PrimaryActionLabel(
                                locked = locked,
                                draft = draft,
                                selection = selection,
                                stepReady = stepReady,
                                busy = busy,
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Clear resets the model and dismisses the parent's feedback card
                        // together. It is disabled while locked, so it cannot interrupt a scan or
                        // a save.
                        OutlinedButton(
                            onClick = {
                                model.clear()
                                onDismissFeedback()
                            },
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("clearScan"),
                            shape = RoundedCornerShape(12.dp),
                            enabled = !locked,
                            contentPadding = PaddingValues(horizontal = 8.dp),
                            content = ClearLabel,
                        )
                        // Manual code entry is offered on every step except the review.
                        if (draft.step != ScanStep.REVIEW) {
                            // Manual entry targets the same step as the camera, so on the battery
                            // step with the vehicle lost it opens the vehicle dialog.
                            TextButton(
                                onClick = { manual(targetStep) },
                                modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("manualScanInput"),
                                enabled = !locked,
                                contentPadding = PaddingValues(horizontal = 8.dp),
                            ) {
                                ManualScanLabel(stepReady = stepReady)
                            }
                        } else {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }

    // Composed after both layouts, so the dialog shows whichever branch rendered above, including
    // right after the camera view hands off to manual entry.
    manualStep.value?.let { stepName ->
        val step = ScanStep.valueOf(stepName)
        // The field starts from the draft's current code for that step. Submit closes the dialog
        // only when model.accept returns true; otherwise it stays open and shows model.error.
        // Cancel clears that error before closing.
        ManualCodeDialog(
            target = step,
            initialCode = if (step == ScanStep.VEHICLE) draft.vehicle else draft.battery,
            error = model.error,
            onDismiss = {
                model.dismissError()
                manualStep.value = null
            },
            onSubmit = { value ->
                if (model.accept(value, step)) manualStep.value = null
            },
        )
    }
}

// Step indicator: a row of numbered steps joined by a line, with the current
// and finished steps highlighted.
@Composable
private fun ScanSteps(step: ScanStep) {
    // The Box stacks the Canvas under the Row, so the connector lines are drawn first and the
    // badges paint over their ends.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        Canvas(Modifier.matchParentSize()) {
            // y is half of the 26dp badge height, so the lines pass through the badge centres.
            // Three equal-weight columns put those centres at 1/6, 1/2 and 5/6 of the width; on a
            // 360px box that is 60, 180 and 300px.
            val y = 13.dp.toPx()
            // The first segment turns teal once the step ordinal reaches 1, and the second at 2,
            // so each segment lights up when the step to its right is reached.
            drawLine(
                if (step.ordinal >= 1) Teal else Color(0xFFD5E3E5),
                Offset(size.width / 6f, y),
                Offset(size.width / 2f, y),
                2.dp.toPx(),
            )
            drawLine(
                if (step.ordinal >= 2) Teal else Color(0xFFD5E3E5),
                Offset(size.width / 2f, y),
                Offset(size.width * 5 / 6f, y),
                2.dp.toPx(),
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each label's index i is compared with step.ordinal, so these three labels must stay
            // in the order ScanStep declares its values. For ordinal 1, badge 0 shows a check,
            // badge 1 a white 2 on teal, and badge 2 a muted 3 on grey; only label 1 is bold.
            listOf(tr("Vehicle", "รถ"), tr("Battery", "แบต"), tr("Confirm", "ยืนยัน")).forEachIndexed { i, s ->
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = if (i <= step.ordinal) Teal else Color(0xFFE2EBEE),
                    ) {
                        Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) {
                            if (i < step.ordinal) Icon(Icons.Rounded.Check, null, Modifier.size(16.dp), tint = Color.White)
                            else Text("${i + 1}", color = if (i == step.ordinal) Color.White else Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(s, color = if (i <= step.ordinal) Teal else Muted, fontSize = 12.sp, fontWeight = if (i == step.ordinal) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
                }
            }
        }
    }
}

// Draws a stage's title and subtitle stacked in a column.
@Composable
private fun StageTitle(title: String, subtitle: String) {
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
        Text(
            text       = subtitle,
            color      = Muted,
            fontSize   = 13.sp,
            lineHeight = 18.sp
        )
    }
}

/*
 * Shows the guide panel of the battery scan screen on a white rounded card:
 * a compact row variant and a full variant with a framed corner-marked scan
 * area and a caption.
 */
@Composable
private fun ScanGuide(
    targetIcon: ImageVector,
    label: String,
    compact: Boolean = false,
) {
    Surface(shape = RoundedCornerShape(24.dp), color = Color.White) {
        if (compact) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.QrCodeScanner, null, Modifier.size(44.dp), tint = Teal)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(label, color = Ink, fontWeight = FontWeight.Medium)
                    Text("Barcode / QR Code", color = Muted, fontSize = 11.sp)
                }
                Icon(targetIcon, null, Modifier.size(24.dp), tint = Teal)
            }
        } else {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.size(190.dp, 140.dp), contentAlignment = Alignment.Center) {
                    Canvas(Modifier.fillMaxSize()) {
                        // c is the length of each bracket arm, i the inset from the box edge, and
                        // r and b the right and bottom inset lines. For the top-right entry (r, i,
                        // -1, 1), the horizontal arm runs left from r to r - c and the vertical
                        // arm runs down from i to i + c.
                        val c = 22.dp.toPx()
                        val i = 5.dp.toPx()
                        val r = size.width - i
                        val b = size.height - i
                        // Each corner: start x, start y, then x and y direction of its bracket arms
                        listOf(
                            floatArrayOf(i, i, 1f, 1f),
                            floatArrayOf(r, i, -1f, 1f),
                            floatArrayOf(i, b, 1f, -1f),
                            floatArrayOf(r, b, -1f, -1f)
                        ).forEach {
                            drawLine(Teal, Offset(it[0], it[1]), Offset(it[0] + c * it[2], it[1]), 3.dp.toPx())
                            drawLine(Teal, Offset(it[0], it[1]), Offset(it[0], it[1] + c * it[3]), 3.dp.toPx())
                        }
                    }
                    // The large scanner icon is centred in the frame, and the small mint badge in
                    // the bottom-end corner carries the step-specific targetIcon.
                    Icon(Icons.Rounded.QrCodeScanner, null, Modifier.size(82.dp), tint = Teal)
                    Surface(
                        Modifier.align(Alignment.BottomEnd).padding(12.dp),
                        RoundedCornerShape(10.dp),
                        Mint,
                        content = {
                            Icon(
                                targetIcon,
                                null,
                                Modifier.padding(6.dp).size(20.dp),
                                tint = Teal
                            )
                        })
                }
                Spacer(Modifier.height(14.dp))
                Text(label, color = Ink, fontWeight = FontWeight.Medium)
                Text("Barcode / QR Code", color = Muted, fontSize = 11.sp)
            }
        }
    }
}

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
                Icon(icon, contentDescription = null, tint = Teal)
                Spacer(Modifier.width(8.dp))
                Text(label, color = Teal)
            }

            Text(value, color = Ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(note, color = Teal, fontSize = 13.sp)

            // onScan is the caller's camera lambda for this card's step. The caller also passes
            // enabled as not locked, so the button is greyed out whenever camera() would ignore
            // the tap.
            TextButton(onClick = onScan, enabled = enabled, contentPadding = PaddingValues(0.dp)) {
                Text(stringResource(R.string.scan_code))
                Spacer(Modifier.width(6.dp))
                Icon(Icons.Rounded.ArrowForward, contentDescription = null)
            }
        }
    }
}

/**
 * Red banner used for both the parent's error string and the model's error. The scanError test tag
 * sits on the message text.
 */
@Composable
private fun ScanError(message: String) {
    Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFFFFEDEA)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
            Icon(
                Icons.Rounded.ErrorOutline,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color(0xFFB12C32),
            )
            Spacer(Modifier.width(10.dp))
            Text(message, modifier = Modifier.testTag("scanError"), color = Color(0xFF9F2630), fontSize = 13.sp)
        }
    }
}

// Card shown after a scan exchange: status line, vehicle/battery or error message,
// receipt details, an optional refresh warning and a dismiss button.
@Composable
private fun FeedbackCard(feedback: ExchangeFeedback, onDismiss: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = if (feedback.success) Mint else Color(0xFFFFEDEA),
    ) {
        // No end padding, so the 44dp dismiss button reaches the card's edge while the icon and
        // text keep their left and vertical insets.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                if (feedback.success) Icons.Rounded.CheckCircle else Icons.Rounded.ErrorOutline,
                null,
                tint = if (feedback.success) Teal else Color(0xFFB12C32),
                modifier = Modifier
                    .padding(top = 5.dp)
                    .size(22.dp),
            )
            Spacer(Modifier.width(10.dp))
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
                // A success shows the vehicle and battery joined by an arrow. A failure shows the
                // message instead, and the vehicle and battery fields go unused.
                Text(
                    if (feedback.success) "${feedback.vehicle}  ←  ${feedback.battery}" else feedback.message,
                    fontSize = 12.sp,
                    color = Muted,
                )
                // The receipt id and the saved time appear only when the feedback carries a
                // receipt; readableTime formats savedAt.
                feedback.receipt?.let { savedReceipt ->
                    Text(
                        tr("Receipt #${savedReceipt.id}", "ใบยืนยัน #${savedReceipt.id}"),
                        fontSize = 12.sp,
                        color = Teal,
                    )
                    Text(readableTime(savedReceipt.savedAt), fontSize = 11.sp, color = Muted)
                }
                // refreshWarning is independent of success, so it can appear under a success or a
                // failure.
                feedback.refreshWarning?.let {
                    Text(it, fontSize = 12.sp, color = Color(0xFF95630D))
                }
            }
            IconButton(onClick = onDismiss, modifier = Modifier.size(44.dp)) {
                Icon(
                    Icons.Rounded.Close,
                    contentDescription = tr("Dismiss", "ปิดการแจ้งเตือน"),
                )
            }
        }
    }
}

/**
 * Dialog for typing a code for the given step. Apply and the keyboard Done action both call
 * onSubmit with the current text and both refuse blank input. Closing is left to the caller, which
 * decides inside onSubmit whether to dismiss. initialCode is used only when the saved state is
 * first created for a target, so later draft changes do not overwrite typing.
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
    // Remembered so the same requester stays attached to the field across recompositions.
    val requester = remember { FocusRequester() }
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
                // isError only mirrors whether an error string was passed; the text itself is
                // drawn below the field.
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
                // Keyed to Unit, so focus is requested once, when the dialog content first enters
                // composition and the field already carries the requester.
                LaunchedEffect(Unit) {
                    requester.requestFocus()
                }
                if (error != null) {
                    Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
            }
        },
    )
}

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

private fun clearErrorAndInput(
    viewModel: BatteryScanViewModel,
    scannedValue: MutableState<String?>,
) {
    scannedValue.value = null
    viewModel.dismissError()
}

/**
 * Full-screen camera layout: a header naming the step, the camera preview taking the remaining
 * height, and footer buttons. Decoded codes go straight to onCodeScanned, which the caller wires
 * to model::decoded. enabled is the caller's not-busy flag and gates the manual and edit-vehicle
 * buttons.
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
    frontCamera: Boolean = false,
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
            Column(modifier = Modifier.weight(1f)) {
                // Any step other than the vehicle step is labelled as the battery scan.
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
                // instructions carries the resolved vehicle name. It is blank before a vehicle is
                // chosen, in which case the line is omitted, and long names are cut to one line
                // with an ellipsis.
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
            // Changing the vehicle is offered only while scanning the battery.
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
            onCode = onCodeScanned,
            front = frontCamera,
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
            // Manual entry from the camera view; the caller stops the camera and then opens the
            // dialog for the matching step.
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

// Shown while the account has no vehicle: a note and a refresh of the mapping.
@Composable
private fun NoVehiclesContent(onRefresh: () -> Unit, enabled: Boolean) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("No vehicles for this account", "บัญชีนี้ยังไม่มีรถ"), color = Ink, fontWeight = FontWeight.Bold)
        Text(tr("Refresh the list, or ask an administrator to assign vehicles.", "รีเฟรชรายการ หรือให้ผู้ดูแลกำหนดรถให้"), color = Muted, fontSize = 13.sp)
        // Refresh is disabled with the caller's locked state, so it cannot start during a scan or
        // a save.
        OutlinedButton(onClick = onRefresh, enabled = enabled, content = RefreshListLabel)
    }
}

// The vehicle chosen on the battery step, with a way to replace it.
@Composable
private fun ReadyBatteryContent(selection: ScanSelection, enabled: Boolean, onReplaceVehicle: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.LocalShipping, null, tint = Teal)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // The caller shows this only when vehicle is non-null, but the safe calls and orEmpty
            // keep it drawable with blank lines otherwise.
            Text(selection.vehicle?.name.orEmpty(), color = Ink, fontWeight = FontWeight.Bold)
            Text(selection.vehicle?.shop.orEmpty(), color = Muted, fontSize = 12.sp)
        }
        TextButton(onClick = onReplaceVehicle, enabled = enabled, modifier = Modifier.testTag("replaceVehicle")) {
            Text(editVehicleLabel())
        }
    }
}

// The primary button's label: stop a running scan, saving, confirm, scan a missing code, or next.
@Composable
private fun RowScope.PrimaryActionLabel(locked: Boolean, draft: ScanDraft, selection: ScanSelection, stepReady: Boolean, busy: Boolean) {
    // scanned is the raw draft code for the active step; both the battery and review steps use the
    // battery code.
    val scanned = if (draft.step == ScanStep.VEHICLE) draft.vehicle else draft.battery
    // Order matters. busy is part of locked in the caller, so it must be checked first to show the
    // saving spinner rather than the stop label. On the battery step with a non-blank
    // draft.battery but a selection that is not ready, the label is the scan-again one; with a
    // blank draft.battery it is the camera icon with the scan_code text.
    when {
        busy -> {
            CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text(tr("Saving…", "กำลังบันทึก…"))
        }
        locked -> StopScanLabel()
        draft.step == ScanStep.REVIEW && selection.ready -> Text(tr("Confirm swap", "ยืนยันการเปลี่ยนแบต"), fontWeight = FontWeight.Bold)
        !stepReady && scanned.isNotBlank() -> ScanAgainLabel()
        !stepReady -> {
            Icon(Icons.Rounded.PhotoCamera, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(stringResource(R.string.scan_code))
        }
        else -> Text(tr("Next", "ถัดไป"), fontWeight = FontWeight.Bold)
    }
}

// The manual button edits a code already read, or enters a missing one.
@Composable
private fun RowScope.ManualScanLabel(stepReady: Boolean) =
    if (stepReady) EditCodeLabel() else EnterCodeLabel()

/**
 * Shared by the camera header's edit button and the vehicle summary card's replace button.
 */
private fun editVehicleLabel() = tr("Change vehicle", "เปลี่ยนรถ")

/**
 * Label of the manual entry button in the camera view's footer.
 */
private fun manualInputLabel() = tr("Enter code", "กรอกรหัส")

/**
 * Label of the camera view's primary footer button.
 */
private fun primaryActionLabel() = tr("Scanning…", "กำลังสแกน…")

package com.welnelor.batterymonitoring.ui.scan

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BatteryFull
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.EvStation
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welnelor.batterymonitoring.data.Mapping
import com.welnelor.batterymonitoring.i18n.tr
import com.welnelor.batterymonitoring.ui.ExchangeFeedback

private val Ink = Color(0xFF102C48)
private val Teal = Color(0xFF007D70)
private val Muted = Color(0xFF63798A)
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
    // Runs after every successful composition, so the model always holds the latest account and
    // mapping before any click handler reads it.
    SideEffect { model.bind(account, mapping) }
    val draft = model.draft
    // Recomputed from the draft and the current mapping on every composition. A refreshed mapping
    // can therefore drop a previously scanned vehicle or battery.
    val selection = ScanFlow.selection(draft, mapping)
    // A pending camera request counts as locked too, so a second camera or manual request cannot
    // start while the first is still being set up.
    val locked = busy || model.scanning || model.pendingCameraStep != null
    val haptics = LocalHapticFeedback.current
    val contentScroll = rememberScrollState()
    // Keyed on the model and seeded with its current count, so the first composition never
    // vibrates. A new model starts a fresh baseline.
    val lastAcceptedCount = remember(model) { mutableIntStateOf(model.acceptedCount) }
    // Scroll back to the top whenever the step changes.
    LaunchedEffect(draft.step) { contentScroll.scrollTo(0) }
    // Holds the step's enum name rather than the enum, so `rememberSaveable` can keep the open
    // dialog across configuration changes. Null means no dialog.
    val manualStep = rememberSaveable { mutableStateOf<String?>(null) }

    // Does nothing while locked. Pending feedback is dismissed before the camera starts.
    fun camera(step: ScanStep) {
        if (locked) return
        onDismissFeedback()
        model.startCamera(step)
    }

    // Clears any earlier model error, so the dialog only shows errors from its own `accept` calls.
    fun manual(step: ScanStep) {
        if (locked) return
        onDismissFeedback()
        model.dismissError()
        manualStep.value = step.name
    }

    // Stops the camera when this model leaves composition or is replaced.
    DisposableEffect(model) { onDispose { model.stopCamera() } }
    // While scanning, back stops the camera instead of leaving the screen.
    BackHandler(model.scanning) { model.stopCamera() }
    LaunchedEffect(model.acceptedCount) {
        if (model.acceptedCount > lastAcceptedCount.intValue) {
            // Vibrate only when a new code was accepted, not for the initial count.
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        // The baseline is updated after the comparison, so a drop in the count (for example after
        // a reset) gives no vibration. The next rise is then measured from the lower value.
        lastAcceptedCount.intValue = model.acceptedCount
    }

    // Back moves to the previous step only when nothing else should take it: not on the first
    // step, not busy, not scanning, and no manual dialog open. Otherwise the default back
    // behaviour applies.
    BackHandler(
        draft.step != ScanStep.VEHICLE &&
            !busy && !model.scanning && manualStep.value == null,
    ) {
        model.back()
    }

    // The embedded camera replaces the whole form. When scanning without the embedded camera, the
    // form stays visible and stays locked.
    if (model.scanning && model.usesEmbeddedCamera) {
        CameraScanContent(
            step = draft.step,
            vehicleName = selection.vehicle?.name.orEmpty(),
            enabled = !busy,
            onDecoded = model::decoded,
            onStop = model::stopCamera,
            onDismiss = {
                model.stopCamera()
                model.dismissError()
                onDismissFeedback()
                manualStep.value = if (draft.step == ScanStep.VEHICLE) ScanStep.VEHICLE.name else ScanStep.BATTERY.name
            },
            onBack = {
                model.stopCamera()
                model.go(ScanStep.VEHICLE)
            },
        )
    } else {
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
            // `weight(1f)` gives the scrolling area the remaining height, which keeps the bottom
            // action bar pinned.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(contentScroll).padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Spacer(Modifier.height(2.dp))
                if (feedback != null) FeedbackCard(feedback, onDismissFeedback)
                if (error.isNotBlank()) ScanError(error)
                // With no vehicles, only refresh is offered here. The primary action is also
                // disabled while the list is empty.
                if (mapping.vehicles.isEmpty()) {
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = Color(0xFFFFF0D9),
                    ) {
                        NoVehiclesContent(onRefresh = onRefresh, enabled = !locked)
                    }
                }
                if (draft.step == ScanStep.BATTERY && selection.vehicle != null) {
                    Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
                        ReadyBatteryContent(
                            selection = selection,
                            enabled = !locked,
                            onReplaceVehicle = model::clearVehicle,
                        )
                    }
                }
                // The model's own error is shown separately from the `error` parameter. Both can
                // appear at once.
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
                        if (vehicle == null) {
                            ScanGuide(
                                icon = Icons.Rounded.LocalShipping,
                                title = tr("Vehicle code", "รหัสรถ"),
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
                        if (!selection.ready) {
                            ScanGuide(
                                icon = Icons.Rounded.BatteryFull,
                                title = tr("Battery code", "รหัสแบตเตอรี่"),
                                tall = true,
                            )
                        } else {
                            // Relies on `selection.ready` meaning `incoming` is non-null. If that
                            // ever fails, this `!!` throws during composition.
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
                        // `joinToString` uses ", " by default, so two previous batteries A1 and B2
                        // show as "A1, B2". An empty list gives "" and falls back to "None".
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
                        // When a mapping refresh makes the draft no longer ready, the review shows
                        // a rescan warning instead of the summary.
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
                                        IconButton(
                                            onClick = { model.go(ScanStep.VEHICLE) },
                                            enabled = !locked,
                                        ) {
                                        }
                                    }
                                    HorizontalDivider(color = Color(0xFFC8E3D9))
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Icon(Icons.Rounded.BatteryFull, null, tint = Teal)
                                        Spacer(Modifier.width(8.dp))
                                        Text(tr("New battery", "แบตที่จะติดตั้ง"), color = Teal, fontWeight = FontWeight.Medium)
                                        Spacer(Modifier.weight(1f))
                                        Icon(Icons.Rounded.CheckCircle, tr("Ready to install", "พร้อมติดตั้ง"), tint = Teal)
                                    }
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
                                    ) {
                                    }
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
                                        val previousText = selection.previous
                                            .joinToString { it.battery }
                                            .ifBlank { tr("No battery installed", "รถคันนี้ยังไม่มีแบต") }
                                        Text(previousText, color = Ink, fontWeight = FontWeight.Bold)
                                    }
                                    // The charge station label appears only when there is an old
                                    // battery to return.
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
                    // The vehicle step needs only a vehicle. Battery and review both need the full
                    // ready selection.
                    val stepReady = when (draft.step) {
                        ScanStep.VEHICLE -> selection.vehicle != null
                        else -> selection.ready
                    }
                    // Points back to VEHICLE when on that step or when the vehicle was lost.
                    // Otherwise it points to BATTERY, including from REVIEW.
                    val targetStep = if (draft.step == ScanStep.VEHICLE || selection.vehicle == null) {
                        ScanStep.VEHICLE
                    } else {
                        ScanStep.BATTERY
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (draft.step != ScanStep.VEHICLE) {
                            OutlinedButton(
                                onClick = { model.back() },
                                modifier = Modifier.heightIn(min = 60.dp).testTag("previousScanStep"),
                                shape = RoundedCornerShape(16.dp),
                                enabled = !locked,
                                contentPadding = PaddingValues(horizontal = 14.dp),
                            ) {
                            }
                        }
                        // The branch order matters. Stopping an active scan comes first, then
                        // confirming a ready review, then scanning a missing code, and only then
                        // moving forward a step.
                        Button(
                            onClick = {
                                if (model.scanning) {
                                    model.stopCamera()
                                } else if (draft.step == ScanStep.REVIEW && selection.ready) {
                                    // `model::clear` is handed over as the acknowledge callback,
                                    // so the draft is cleared only when the caller invokes it, not
                                    // when the button is pressed.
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
                        // Clearing the draft also dismisses any pending feedback.
                        OutlinedButton(
                            onClick = {
                                model.clear()
                                onDismissFeedback()
                            },
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("clearScan"),
                            shape = RoundedCornerShape(12.dp),
                            enabled = !locked,
                            contentPadding = PaddingValues(horizontal = 8.dp),
                        ) {
                        }
                        // Manual code entry is offered on every step except the review.
                        if (draft.step != ScanStep.REVIEW) {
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

    // Drawn outside the camera/form branch, so the dialog overlays whichever of the two is
    // showing.
    manualStep.value?.let { stepName ->
        val step = ScanStep.valueOf(stepName)
        ManualCodeDialog(
            step = step,
            initialValue = if (step == ScanStep.VEHICLE) draft.vehicle else draft.battery,
            error = model.error,
            onDismiss = {
                model.dismissError()
                manualStep.value = null
            },
            onConfirm = { value ->
                if (model.accept(value, step)) manualStep.value = null
            },
        )
    }
}

/*
 * Holds a two-step scan draft, vehicle then battery, mirrored into SavedStateHandle so the draft,
 * step and account outlive process recreation. Each code goes through ScanFlow.accept with the
 * bound mapping, and the change it returns supplies the new draft and any error. Camera scans go
 * through a ScanCamera. Its callbacks compare a generation captured at start, so results from a
 * stopped or replaced scan are dropped. bind should run with the current account and mapping
 * before codes are accepted, because accept checks against the stored mapping.
 */
package com.welnelor.batterymonitoring.ui.scan

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import com.welnelor.batterymonitoring.data.Mapping
import com.welnelor.batterymonitoring.i18n.LocalizedText
import com.welnelor.batterymonitoring.i18n.lt

class BatteryScanViewModel(
    application: Application,
    private val saved: SavedStateHandle,
    private val camera: ScanCamera,
) : AndroidViewModel(application) {
    constructor(application: Application, saved: SavedStateHandle) : this(
        application,
        saved,
        EmbeddedScanCamera(),
    )

    /**
     * A stored step name that does not match a ScanStep falls back to VEHICLE instead of throwing.
     */
    var draft by mutableStateOf(
        ScanDraft(
            vehicle = saved[KEY_VEHICLE] ?: "",
            battery = saved[KEY_BATTERY] ?: "",
            step = runCatching { ScanStep.valueOf(saved[KEY_STEP] ?: ScanStep.VEHICLE.name) }
                .getOrDefault(ScanStep.VEHICLE),
        )
    )
        private set
    private var failure by mutableStateOf<LocalizedText?>(null)
    val error: String?
        get() = failure?.resolve()
    internal val usesEmbeddedCamera: Boolean
        get() = camera is EmbeddedScanCamera
    var scanning by mutableStateOf(false)
        private set
    var pendingCameraStep by mutableStateOf<ScanStep?>(null)
        private set
    var acceptedCount by mutableIntStateOf(0)
        private set
    private var notice by mutableStateOf<LocalizedText?>(null)
    val cameraNotice: String?
        get() = notice?.resolve()
    private var mapping = Mapping(emptyList(), emptyList())
    private var generation = 0

    fun bind(account: String, mapping: Mapping) {
        // The draft is cleared only when a different account was stored earlier; the first bind
        // keeps a restored draft.
        if (saved.get<String>(KEY_ACCOUNT) != null && saved.get<String>(KEY_ACCOUNT) != account) {
            clear()
        }
        saved[KEY_ACCOUNT] = account
        this.mapping = mapping
    }

    private fun store(value: ScanDraft) {
        draft = value
        saved[KEY_VEHICLE] = value.vehicle
        saved[KEY_BATTERY] = value.battery
        saved[KEY_STEP] = value.step.name
    }

    /**
     * The returned draft is stored even when it carries an error; acceptedCount counts only
     * successful codes.
     */
    fun accept(raw: String, target: ScanStep): Boolean {
        pendingCameraStep = null
        val change = ScanFlow.accept(draft, raw, target, mapping)
        store(change.draft)
        failure = change.error
        notice = null
        if (change.error == null) acceptedCount += 1
        return change.error == null
    }

    fun clear() {
        // Stopping the camera and raising the generation makes any late callback from the old scan
        // a no-op.
        camera.stop()
        generation++
        scanning = false
        pendingCameraStep = null
        store(ScanDraft())
        failure = null
        notice = null
    }

    fun dismissError() {
        failure = null
        notice = null
    }

    /**
     * Navigation calls are ignored while a scan is running, so the step cannot change under an
     * open camera.
     */
    fun back() {
        if (!scanning) {
            pendingCameraStep = null
            store(ScanFlow.back(draft))
            dismissError()
        }
    }

    fun go(step: ScanStep) {
        if (!scanning) {
            pendingCameraStep = null
            store(draft.copy(step = step))
            dismissError()
        }
    }

    /** Drops the scanned vehicle and returns to the vehicle step. */
    fun clearVehicle() {
        if (!scanning) {
            pendingCameraStep = null
            store(draft.copy(vehicle = "", step = ScanStep.VEHICLE))
            dismissError()
        }
    }

    /** Back from the scanner: a running scan stops, otherwise the draft goes back one step. */
    fun handleHardwareBack() = if (scanning) stopCamera() else back()

    /** The embedded camera uses the front lens instead of the back one. */
    var frontCamera by mutableStateOf(false)
        private set

    fun switchCameraDevice() {
        frontCamera = !frontCamera
    }

    fun startPendingScan() {
        pendingCameraStep = null
    }

    fun stopCamera() {
        // The generation rises before the camera stops, so a callback fired during stop is
        // ignored.
        generation++
        camera.stop()
        scanning = false
        pendingCameraStep = null
    }

    fun decoded(code: String) {
        (camera as? EmbeddedScanCamera)?.decoded(code)
    }

    fun scan(target: ScanStep) {
        if (scanning) return
        pendingCameraStep = null
        scanning = true
        failure = null
        notice = null
        // Callbacks from a stopped or superseded scan are ignored.
        val identity = ++generation
        try {
            camera.start(
                onSuccess = { code ->
                    if (identity == generation) {
                        scanning = false
                        accept(code, target)
                        // The vehicle notice appears only after the code was accepted without
                        // error.
                        if (target == ScanStep.VEHICLE && error == null) {
                            notice = lt(
                                "Vehicle found • tap Scan Batt",
                                "พบรถแล้ว • กด Scan Batt เพื่อสแกนแบต",
                            )
                        }
                    }
                },
                onCancel = {
                    if (identity == generation) {
                        scanning = false
                        notice = lt(
                            "Scan cancelled • your codes are kept",
                            "ยกเลิกการสแกน • ข้อมูลเดิมยังอยู่",
                        )
                    }
                },
                onFailure = {
                    if (identity == generation) {
                        scanning = false
                        failure = lt(
                            "Could not open the camera. Retry or enter the code manually.",
                            "เปิดกล้องไม่ได้ ลองอีกครั้ง หรือเลือกกรอกรหัสเอง",
                        )
                    }
                },
            )
        } catch (_: Exception) {
            // An exception thrown synchronously by start is handled like onFailure.
            scanning = false
            failure = lt(
                "Could not open the camera. Retry or enter the code manually.",
                "เปิดกล้องไม่ได้ ลองอีกครั้ง หรือเลือกกรอกรหัสเอง",
            )
        }
    }

    private companion object {
        const val KEY_ACCOUNT = "account"
        const val KEY_VEHICLE = "vehicle"
        const val KEY_BATTERY = "battery"
        const val KEY_STEP = "step"
    }
}

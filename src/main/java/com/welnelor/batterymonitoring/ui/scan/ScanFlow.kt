/*
 * Turns scanned or typed text into vehicle and battery codes, matches them against a Mapping and
 * moves a ScanDraft from VEHICLE through BATTERY to REVIEW. accept handles each scan. It
 * normalizes the text, looks up records through selection and returns a ScanChange with the next
 * draft and, on rejection, a message built with lt. Nothing is stored between calls, so each
 * result depends only on the draft and mapping passed in.
 */
package com.welnelor.batterymonitoring.ui.scan

import com.welnelor.batterymonitoring.data.Assignment
import com.welnelor.batterymonitoring.data.Mapping
import com.welnelor.batterymonitoring.data.Vehicle
import com.welnelor.batterymonitoring.i18n.lt

/** Pure normalization and validation for the two-scan workflow. */
object ScanFlow {
    fun vehicleCode(raw: String) = raw.trim().uppercase()

    fun batteryCode(raw: String): String {
        val compact = vehicleCode(raw)
        // An optional "R" or "R-" prefix before digits is rewritten to "R-". For example, " r12 "
        // becomes "R-12" and "12" becomes "R-12", while "R-A5" is left as it is.
        val numeric = Regex("""^(?:R-?)?(\d+)$""").matchEntire(compact)
        return numeric?.let { "R-${it.groupValues[1]}" } ?: compact
    }

    fun selection(draft: ScanDraft, mapping: Mapping): ScanSelection {
        // Both sides are normalized before comparing, and when codes are duplicated the first
        // match wins.
        val vehicle = mapping.vehicles.firstOrNull { vehicleCode(it.name) == vehicleCode(draft.vehicle) }
        val battery = mapping.batteries.firstOrNull { batteryCode(it.battery) == batteryCode(draft.battery) }
        // These are the batteries whose location equals the matched vehicle's name, sorted by
        // battery code. The list is empty when no vehicle matched.
        val previous = vehicle?.let { selected ->
            mapping.batteries
                .filter { vehicleCode(it.vehicle) == vehicleCode(selected.name) }
                .sortedBy { it.battery }
        }.orEmpty()
        return ScanSelection(vehicle, battery, previous)
    }

    fun accept(draft: ScanDraft, raw: String, target: ScanStep, mapping: Mapping): ScanChange {
        // Input that is blank or longer than 100 characters after trimming leaves the draft
        // unchanged.
        if (raw.isBlank() || raw.trim().length > 100) {
            return ScanChange(
                draft,
                lt(
                    "Could not read the code. Scan again or enter it manually.",
                    "อ่านรหัสไม่สำเร็จ กรุณาสแกนใหม่หรือกรอกรหัสเอง"
                )
            )
        }

        if (target == ScanStep.VEHICLE) {
            val typed = vehicleCode(raw)
            // Scanning a different vehicle clears the battery, while rescanning the same vehicle
            // keeps it.
            val moved = draft.copy(
                vehicle = typed,
                battery = if (typed != vehicleCode(draft.vehicle)) "" else draft.battery,
                step = ScanStep.VEHICLE
            )
            val accepted = selection(moved, mapping).vehicle
                ?: return ScanChange(
                    moved,
                    lt(
                        "Vehicle $typed is not in your accessible vehicle list.",
                        "ไม่พบรถ $typed ในรายการที่คุณมีสิทธิ์ใช้งาน"
                    )
                )
            // The mapping's own spelling of the name replaces the typed code.
            return ScanChange(moved.copy(vehicle = accepted.name, step = ScanStep.BATTERY))
        }

        // The target argument, not draft.step, picks the branch, so a battery scan first checks
        // that the draft's vehicle still resolves.
        val vehicleReady = selection(draft, mapping).vehicle != null
        if (!vehicleReady) {
            return ScanChange(
                draft.copy(step = ScanStep.VEHICLE),
                lt("Scan a vehicle first.", "กรุณาสแกนรถก่อน")
            )
        }
        val typed = batteryCode(raw)
        val moved = draft.copy(battery = typed, step = ScanStep.BATTERY)
        val accepted = selection(moved, mapping).incoming
            ?: return ScanChange(
                moved,
                lt(
                    "Battery $typed is not in your accessible battery list.",
                    "ไม่พบแบต $typed ในรายการที่คุณมีสิทธิ์ใช้งาน"
                )
            )
        if (!accepted.active) {
            return ScanChange(
                moved,
                lt(
                    "Battery $typed is Inactive. Ask an administrator to activate it.",
                    "แบต $typed เป็น Inactive กรุณาให้ผู้ดูแลเปิดใช้งานก่อน"
                )
            )
        }
        // Together with the active check above, this matches the condition in ScanSelection.ready.
        if (!accepted.vehicle.trim().equals("Charge ST.", ignoreCase = true)) {
            return ScanChange(
                moved,
                lt(
                    "Battery $typed must be at Charge ST.\nCurrent location: ${accepted.vehicle}",
                    "แบต $typed ยังไม่อยู่ Charge ST.\nตำแหน่งปัจจุบัน: ${accepted.vehicle}"
                )
            )
        }
        return ScanChange(moved.copy(battery = accepted.battery, step = ScanStep.REVIEW))
    }

    /**
     * Going back keeps both scanned codes: REVIEW returns to BATTERY, and any other step goes to
     * VEHICLE.
     */
    fun back(draft: ScanDraft) = draft.copy(
        step = when (draft.step) { ScanStep.REVIEW -> ScanStep.BATTERY; else -> ScanStep.VEHICLE }
    )
}

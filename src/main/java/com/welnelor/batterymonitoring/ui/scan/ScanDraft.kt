package com.welnelor.batterymonitoring.ui.scan

/** State of the two-scan workflow: scanned vehicle, scanned battery and current step. */
data class ScanDraft(
    val vehicle: String = "",
    val battery: String = "",
    val step: ScanStep = ScanStep.VEHICLE
)

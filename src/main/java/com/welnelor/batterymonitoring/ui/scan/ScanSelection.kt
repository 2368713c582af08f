package com.welnelor.batterymonitoring.ui.scan

import com.welnelor.batterymonitoring.data.Assignment
import com.welnelor.batterymonitoring.data.Vehicle

/**
 * The records matched by the current draft: the scanned vehicle, the scanned
 * battery and the batteries currently assigned to that vehicle.
 */
data class ScanSelection(
    val vehicle: Vehicle?,
    val incoming: Assignment?,
    val previous: List<Assignment>
) {
    /**
     * Uses the same active and Charge ST. checks that accept applies before REVIEW.
     */
    val ready get() = vehicle != null && incoming?.active == true &&
        incoming.vehicle.trim().equals("Charge ST.", ignoreCase = true)
}

package com.welnelor.batterymonitoring.data

/**
 * active defaults to true; pass false explicitly to build an inactive assignment. The
 * details shown on the vehicle list default to blank.
 */
data class Assignment(
    val battery: String, val vehicle: String, val shop: String, val active: Boolean = true,
    // Battery type, rated current, duration with its unit, and a non-blank marker while in checking.
    val batteryType: String = "", val amp: String = "", val duration: String = "", val durationUnitLabel: String = "", val checking: String = "",
)

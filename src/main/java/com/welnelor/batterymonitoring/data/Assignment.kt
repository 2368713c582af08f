package com.welnelor.batterymonitoring.data

/**
 * active defaults to true; pass false explicitly to build an inactive assignment.
 */
data class Assignment(val battery: String, val vehicle: String, val shop: String, val active: Boolean = true)

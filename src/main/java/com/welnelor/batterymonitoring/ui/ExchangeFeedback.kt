/*
 * Holds one exchange result for the UI; the refresh warning and receipt default to null when
 * absent.
 */
package com.welnelor.batterymonitoring.ui

import com.welnelor.batterymonitoring.data.ExchangeReceipt

data class ExchangeFeedback(
    val success: Boolean,
    val vehicle: String,
    val battery: String,
    val message: String,
    val refreshWarning: String? = null,
    val receipt: ExchangeReceipt? = null,
)

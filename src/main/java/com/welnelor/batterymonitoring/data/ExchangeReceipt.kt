/*
 * Record of one saved exchange, with its vehicle, battery and released items.
 */
package com.welnelor.batterymonitoring.data

data class ExchangeReceipt(
    val id: String,
    val savedAt: String,
    val requestId: String,
    val vehicle: String,
    val battery: String,
    val released: List<String>,
)

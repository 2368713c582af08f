/*
 * Pairs an exchange message with its receipt, which may be null.
 */
package com.welnelor.batterymonitoring.data

data class ExchangeResult(
    val message: String,
    val receipt: ExchangeReceipt?,
)

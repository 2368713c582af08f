/*
 * Holds one exchange request's id with its user, shop, vehicle and battery strings.
 */
package com.welnelor.batterymonitoring.data

data class PendingExchange(
    val requestId: String,
    val username: String,
    val shop: String,
    val vehicle: String,
    val battery: String,
)

/*
 * One notification tied to a battery, with its time kept as text.
 */
package com.welnelor.batterymonitoring.data

data class AppNotification(
    val id: Long,
    val battery: String,
    val at: String,
    val title: String,
    val body: String,
)

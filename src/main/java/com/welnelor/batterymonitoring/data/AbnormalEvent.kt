/*
 * Holds one abnormal-reading record for a device and battery; all fields are text except the ids
 * and update count.
 */
package com.welnelor.batterymonitoring.data

data class AbnormalEvent(
    val id: Long,
    val deviceId: Long,
    val battery: String,
    val shop: String,
    val metric: String,
    val status: String,
    val startTime: String,
    val lastTime: String,
    val value: String,
    val updates: Int,
    val resetReason: String,
)

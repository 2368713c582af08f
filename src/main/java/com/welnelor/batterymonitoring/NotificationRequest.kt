/*
 * Holds one notification record.
 */
package com.welnelor.batterymonitoring

data class NotificationRequest(val id: Long, val battery: String, val at: String, val recipient: String, val kind: String)

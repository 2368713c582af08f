/*
 * Pairs named numeric alert values with an integer revision number.
 */
package com.welnelor.batterymonitoring.data

data class AlertSettings(val values: Map<String, Double>, val revision: Int)

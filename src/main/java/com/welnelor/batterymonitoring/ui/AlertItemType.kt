/*
 * Turns a per-alert content-type function into an index-based lookup. An index outside items
 * throws.
 */
package com.welnelor.batterymonitoring.ui

import com.welnelor.batterymonitoring.data.BatteryAlert

class AlertItemType(
    private val contentType: (BatteryAlert) -> Any?,
    private val items: List<BatteryAlert>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

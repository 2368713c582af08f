/*
 * Turns a per-alert key function into an index-based one by looking up the alert in items.
 */
package com.welnelor.batterymonitoring.ui

import com.welnelor.batterymonitoring.data.BatteryAlert

class AlertItemKey(
    private val key: (BatteryAlert) -> Any,
    private val items: List<BatteryAlert>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
